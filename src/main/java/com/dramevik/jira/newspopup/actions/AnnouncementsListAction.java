/*
 * Picks the view for the announcements list page. The license check runs before the permission
 * check, so an unlicensed add-on shows the "error" view even to an admin. A licensed add-on shows
 * "no_permission" to users who are neither admin nor granted access, and "success" otherwise. It
 * only chooses a result name and loads no data.
 */
package com.dramevik.jira.newspopup.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dramevik.jira.newspopup.services.LicenseService;
import com.dramevik.jira.newspopup.services.PermissionService;

import webwork.action.Action;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AnnouncementsListAction extends JiraWebActionSupport implements Action {

    private final transient LicenseService licenseService;
    private final transient PermissionService permissionService;

    public AnnouncementsListAction(LicenseService licenseService, PermissionService permissionService) {
        this.licenseService = licenseService;
        this.permissionService = permissionService;
    }

    @Override
    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    public String doDefault() {
        if (!licenseService.isAddonLicensed()) {
            return "error";
        }
        if (!permissionService.isAdminOrHasPermissions()) {
            return "no_permission";
        }
        return "success";
    }

}
