/*
 * Stores and checks who may manage announcements, keeping a list of user names and a list of group
 * names in a plugin settings namespace created once in the constructor. Granting, revoking and
 * reading all go through getPermissionList, which turns a missing entry into an empty list;
 * granting and revoking then write the whole list back under the same key. Access checks combine
 * the Jira global ADMINISTER permission with membership of either list.
 * getUserAnnouncementsPermissions folds these checks and the license status into one setup object
 * for the logged-in user, and two search helpers return active user names and group names.
 */
package com.dramevik.jira.newspopup.services;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.dramevik.jira.newspopup.dto.PermissionItemsDTO;
import com.dramevik.jira.newspopup.dto.PermissionType;
import com.dramevik.jira.newspopup.dto.UserSetupDTO;
import com.dramevik.jira.newspopup.utils.KeysConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ExportAsService
@Service
public class PermissionService {

    /**
     * Settings key of the user-name list; getPermissions and deletePermission rebuild keys as
     * NEWS_PREFIX + type + PERMISSION_SUFFIX, so a type whose text is USER reaches this same
     * entry.
     */
    private static final String NEWS_USER_PERMISSION = "NEWS_USER_PERMISSION";
    private static final String NEWS_GROUP_PERMISSION = "NEWS_GROUP_PERMISSION";
    private static final String NEWS_PERMISSION = "NEWS_PERMISSION";
    /**
     * Prefix and suffix wrapped around a permission type to form a settings key; changing them
     * makes lookups miss lists already stored under the old keys.
     */
    private static final String NEWS_PREFIX = "NEWS_";
    private static final String PERMISSION_SUFFIX = "_PERMISSION";
    /**
     * Prepended to every query that getActiveUsers sends to the user search.
     */
    private static final String USER_TOKEN = ".";
    /**
     * Upper bound on how many user names one getActiveUsers call returns.
     */
    public static final int SEARCH_LIMIT = 200;
    private final PluginSettings pluginSettings;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final GroupManager groupManager;
    private final UserSearchService userSearchService;
    private final GroupPickerSearchService groupPickerSearchService;
    private final GlobalPermissionManager globalPermissionManager;
    private final I18nHelper i18nHelper;
    private final LicenseService licenseService;

    @Autowired
    public PermissionService(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                             @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                             @ComponentImport GroupManager groupManager,
                             @ComponentImport UserSearchService userSearchService,
                             @ComponentImport GroupPickerSearchService groupPickerSearchService,
                             @ComponentImport GlobalPermissionManager globalPermissionManager,
                             @ComponentImport I18nHelper i18nHelper, LicenseService licenseService) {
        // Every get and put in this class goes to the settings scoped by NEWS_PERMISSION, so both
        // list keys live inside that namespace.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(NEWS_PERMISSION);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.groupManager = groupManager;
        this.userSearchService = userSearchService;
        this.groupPickerSearchService = groupPickerSearchService;
        this.globalPermissionManager = globalPermissionManager;
        this.i18nHelper = i18nHelper;
        this.licenseService = licenseService;
    }

    /**
     * Both current lists are read first so new names can be filtered against them, e.g. stored
     * users ["ann"] plus input ["ann","bob"] store ["ann","bob"]; each list is written back even
     * when nothing new was added.
     */
    public void addPermissions(PermissionItemsDTO permissionItemsDTO) {
        List<String> userPermissionList = getPermissionList(NEWS_USER_PERMISSION);
        List<String> groupPermissionList = getPermissionList(NEWS_GROUP_PERMISSION);

        addPermissionIfItDoesNotExist(permissionItemsDTO.getUsers(), userPermissionList, NEWS_USER_PERMISSION);
        addPermissionIfItDoesNotExist(permissionItemsDTO.getGroups(), groupPermissionList, NEWS_GROUP_PERMISSION);
    }

    /**
     * Needs a logged-in user, which getUserAnnouncementsPermissions checks first; evaluation
     * short-circuits, so admins cause no settings read and group membership is tested before the
     * direct user entry.
     */
    public boolean isAdminOrHasPermissions() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        String username = user.getName();
        return userIsAdmin(user) || checkIfGroupHasPermission(username) || checkIfUserHasPermission(username);
    }


    /**
     * The type's string form sits between prefix and suffix; a type with no stored entry yields an
     * empty list.
     */
    public List<String> getPermissions(PermissionType permissionType) {
        String permissionName = NEWS_PREFIX + permissionType + PERMISSION_SUFFIX;
        return getPermissionList(permissionName);
    }

    /**
     * typePermission is raw text forming the key; an absent or empty list causes no write, and
     * List.remove drops only the first matching entry, with the list rewritten even if the name
     * was not present.
     */
    public void deletePermission(String typePermission, String permissionName) {

        String psKey = NEWS_PREFIX + typePermission + PERMISSION_SUFFIX;

        List<String> permissions = getPermissionList(psKey);
        if (!permissions.isEmpty()) {
            permissions.remove(permissionName);
            pluginSettings.put(psKey, permissions);
        }
    }

    /**
     * Any failure, including a stored value that is not a List, becomes a NotFoundException with a
     * localized message; callers modify the returned list and then put it back.
     */
    private List<String> getPermissionList(String permissionName) {
        try {
            return (pluginSettings.get(permissionName) == null) ? new ArrayList<>() : (List<String>) pluginSettings.get(permissionName);
        } catch (Exception e) {
            throw new NotFoundException(i18nHelper.getText(KeysConstants.ERROR_OBTAINING_PERMISSION_LIST));
        }
    }

    /**
     * Matching uses String equality, so the stored entry must equal the user name exactly,
     * including case.
     */
    private boolean checkIfUserHasPermission(String username) {
        List<String> userPermissions = getPermissionList(NEWS_USER_PERMISSION);
        return userPermissions.contains(username);
    }

    /**
     * True when any group of the user has its name in the group list; a user in no groups gets
     * false.
     */
    private boolean checkIfGroupHasPermission(String username) {
        List<String> groupPermissions = getPermissionList(NEWS_GROUP_PERMISSION);
        return groupManager.getGroupsForUser(username).stream().map(Group::getName).anyMatch(groupPermissions::contains);
    }

    /**
     * The collector's supplier returns permissionList itself, so the filter's contains check sees
     * names added earlier in the same stream and repeats in addedList are dropped too: stored
     * ["a"] with added ["b","b","a"] becomes ["a","b"].
     */
    private void addPermissionIfItDoesNotExist(List<String> addedList, List<String> permissionList, String newsPermission) {

        try {
            // New entries are appended to the existing permission list itself
            List<String> updatedPermissionList = addedList.stream()
                    .filter(name -> !permissionList.contains(name))
                    .collect(Collectors.toCollection(() -> permissionList));
            pluginSettings.put(newsPermission, updatedPermissionList);

        } catch (Exception e) {
            throw new NotFoundException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.add-permissions.fail"));
        }

    }

    public boolean isUserLoggedIn() {
        return jiraAuthenticationContext.isLoggedInUser();
    }

    /**
     * A null user yields false without consulting the permission manager.
     */
    public boolean userIsAdmin(ApplicationUser currentUser) {
        return currentUser != null && globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser);
    }

    public List<String> getActiveUsers(String name) {

        // Inactive accounts are excluded, and at most SEARCH_LIMIT names come back.
        UserSearchParams userSearchParams = UserSearchParams.builder().maxResults(SEARCH_LIMIT).includeInactive(false).includeActive(true).allowEmptyQuery(true).build();
        return userSearchService.findUserNames(USER_TOKEN + name, userSearchParams);
    }

    public List<String> getGroups(String name) {
        // Keeps only group names, in the order the group picker search returns them.
        return groupPickerSearchService.findGroups(name).stream().map(Group::getName).collect(Collectors.toList());
    }

    /**
     * With no logged-in user the builder is built with nothing set, so every flag keeps the
     * builder's default.
     */
    public UserSetupDTO getUserAnnouncementsPermissions() {
        UserSetupDTO.UserSetupDTOBuilder userSetupDTOBuilder = UserSetupDTO.builder();
        if (isUserLoggedIn()) {
            boolean userIsAdmin = userIsAdmin(jiraAuthenticationContext.getLoggedInUser());
            boolean isAddonLicense = licenseService.isAddonLicensed();
            boolean isEvalLicense = licenseService.isEvaluationLicense();
            userSetupDTOBuilder.isLicensed(isAddonLicense);
            userSetupDTOBuilder.isEvaluation(isEvalLicense);
            userSetupDTOBuilder.isLoggedIn(true);
            userSetupDTOBuilder.isAdmin(userIsAdmin);
            userSetupDTOBuilder.canManageAnnouncements(true);
            // For a non-admin, isAdminOrHasPermissions repeats the admin test, which is false
            // here, so the result reduces to group or user list membership.
            if (!userIsAdmin) {
                userSetupDTOBuilder.canManageAnnouncements(isAdminOrHasPermissions());
            }
        }

        return userSetupDTOBuilder.build();
    }
}
