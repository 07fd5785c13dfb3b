/*
 * Answers two licence questions from the plugin licence manager: whether a licence is present
 * without errors, and whether that licence is an evaluation one.
 */
package com.dramevik.jira.newspopup.services;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.springframework.stereotype.Service;

@ExportAsService
@Service
public class LicenseService {

    private final PluginLicenseManager pluginLicenseManager;

    public LicenseService(@JiraImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Returns true only when a licence is present and reports no error; no licence gives false.
     */
    public boolean isAddonLicensed() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = pluginLicenseManager.getLicense().get();
            return !license.getError().isDefined();
        }

        return false;
    }

    public boolean isEvaluationLicense() {
        // Short-circuiting means get() runs only after isAddonLicensed has confirmed a licence is
        // defined, so an absent licence returns false instead of failing.
        return isAddonLicensed() && pluginLicenseManager.getLicense().get().isEvaluation();
    }

}
