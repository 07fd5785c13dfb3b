/*
 * Picks the view for the announcement permissions page, using the same two guards in the same
 * order as the list action. An unlicensed add-on yields "error" before any user check. A user who
 * fails the admin-or-permissions check gets "no_permission", and anyone else gets "success".
 * Changing the order would let permission failures mask license failures.
 */
package com.dramevik.jira.newspopup.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dramevik.jira.newspopup.services.LicenseService;
import com.dramevik.jira.newspopup.services.PermissionService;

import webwork.action.Action;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AnnouncementsPermissionAction extends JiraWebActionSupport implements Action {

    private final transient LicenseService licenseService;
    private final transient PermissionService permissionService;

    public AnnouncementsPermissionAction(LicenseService licenseService, PermissionService permissionService) {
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
