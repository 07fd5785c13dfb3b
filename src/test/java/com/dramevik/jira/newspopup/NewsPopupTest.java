/*
 * Drives the add-on's controllers and pages through a JiraStandIn host the way a caller would.
 * Each test gets a fresh host with a valid non-evaluation licence and admin signed in, then posts
 * announcements, switches the user or licence, and checks statuses and bodies. The helpers build
 * on one another: post saves through saveNews, all() reads every announcement sorted by edition
 * date descending, and posted() takes the first of those. The tests rely on users the host's
 * directory holds: admin can manage without a grant, bob has no rights until granted, and alice is
 * in news-editors.
 */
package com.dramevik.jira.newspopup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.dramevik.jira.newspopup.controllers.AnnouncementsController;
import com.dramevik.jira.newspopup.controllers.PermissionController;
import com.dramevik.jira.newspopup.controllers.UtilsController;
import com.dramevik.jira.newspopup.dto.NewsDTO;
import com.dramevik.jira.newspopup.dto.PaginationResponseDTO;
import com.dramevik.jira.newspopup.dto.PermissionItemsDTO;
import com.dramevik.jira.newspopup.dto.UserSetupDTO;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import jirastandin.JiraStandIn;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The add-on as the stand-in host joins it, signed in as admin with a licence given here. */
class NewsPopupTest {

    /**
     * Compared verbatim with the body the controllers return when there is no usable licence.
     */
    private static final String INVALID_LICENSE = "com.dramevik.jira.newspopup.invalid-license";
    /**
     * Used both as a REST error body and as the heading of the action pages.
     */
    private static final String NO_PERMISSION = "You do not have permission to manage announcements.";

    /**
     * Rebuilt before every test, so posted announcements and granted permissions never carry over
     * between tests.
     */
    private JiraStandIn host;
    private AnnouncementsController announcements;
    private PermissionController permissions;

    @BeforeEach
    void start() throws Exception {
        host = new JiraStandIn("http://jira.test");
        // The tests rely on getComponent returning the instances the controllers use, so that
        // licence and sign-in changes made through the host reach them.
        announcements = host.getComponent(AnnouncementsController.class);
        permissions = host.getComponent(PermissionController.class);
        license(false, null);
        signIn("admin");
    }

    /**
     * Builds an anonymous licence; the add-on treats one carrying an error as unlicensed, as
     * licenceWithErrorCountsAsUnlicensed shows.
     */
    private void license(boolean evaluation, LicenseError error) {
        host.getComponent(PluginLicenseManager.class).setLicense(Option.some(new PluginLicense() {
            @Override
            public Option<LicenseError> getError() {
                return error == null ? Option.none() : Option.some(error);
            }

            @Override
            public boolean isEvaluation() {
                return evaluation;
            }
        }));
    }

    private void unlicense() {
        // No licence at all, unlike a licence with an error; both make the utils report false for
        // licensed and for evaluation.
        host.getComponent(PluginLicenseManager.class).setLicense(Option.none());
    }

    private void signIn(String name) {
        // A null name signs out. An unknown name does the same, because getUserByName gives null
        // for it.
        host.getComponent(JiraAuthenticationContext.class).setLoggedInUser(name == null ? null : host.getComponent(UserManager.class).getUserByName(name));
    }

    private void post(String title, String description, boolean active, long dateMS) {
        // The edited date is set to the posting date, so sorting by EDITION_DATE follows the
        // dateMS each test passes.
        NewsDTO news = NewsDTO.builder().title(title).description(description).active(active).dateMS(dateMS).editedDateMS(dateMS).build();
        assertEquals(202, announcements.saveNews(news).getStatus());
    }

    @SuppressWarnings("unchecked")
    private static <T> T ok(Response response) {
        // The entity is passed as the failure message, so a refused call shows its error text.
        assertEquals(200, response.getStatus(), String.valueOf(response.getEntity()));
        // The cast is unchecked, so the caller's target type must match the entity the controller
        // returns.
        return (T) response.getEntity();
    }

    private static void assertError(int status, String message, Response response) {
        assertEquals(status, response.getStatus());
        assertEquals(message, response.getEntity());
    }

    private static List<String> titles(List<NewsDTO> news) {
        return news.stream().map(NewsDTO::getTitle).collect(Collectors.toList());
    }

    private PaginationResponseDTO<NewsDTO> all() {
        // Page size 1000 exceeds anything a test posts, and a null filter takes active and
        // inactive alike, so one page holds every announcement.
        return ok(announcements.getAnnouncements(null, "EDITION_DATE", "DESC", 1000, 0, 1));
    }

    private NewsDTO posted(String title) {
        post(title, "text", true, 1);
        // Every call posts with dateMS 1, so get(0) is the one just saved only when nothing else
        // exists; the tests use the result only for their first post.
        return all().getPageElements().get(0);
    }

    private UserSetupDTO setup() {
        return ok(permissions.checkUserAnnouncementsPermissions());
    }

    private void grant(List<String> users, List<String> groups) {
        // Signs in as admin so the grant is allowed, and leaves admin signed in, so callers must
        // sign in again afterwards.
        signIn("admin");
        assertEquals(201, permissions.addPermissionToUsersOrGroups(new PermissionItemsDTO(users, groups)).getStatus());
    }

    @Test
    void listFiltersSortsAndPagesWithTotalsOfTheFilter() {
        post("b", "", true, 1);
        post("x", "", false, 2);
        post("d", "", true, 3);
        post("c", "", true, 4);
        post("y", "", false, 5);
        // Only b, c and d are active. Sorted by title ascending this request yields c and d, and
        // the totals count only the three matches: 3 elements over 2 pages, current page 2.
        PaginationResponseDTO<NewsDTO> page = ok(announcements.getAnnouncements("true", "TITLE", "ASC", 2, 1, 2));
        assertEquals(List.of("c", "d"), titles(page.getPageElements()));
        assertEquals(3, page.getTotalElements());
        assertEquals(2, page.getTotalPages());
        assertEquals(2, page.getCurrentPage());
    }

    @Test
    void popupGivesActiveAnnouncementsToUserWithoutManagePermission() {
        post("old", "", true, 1);
        post("hidden", "", false, 2);
        post("new", "", true, 3);
        signIn("bob");
        // Inactive "hidden" is left out, and newest first puts "new" (dateMS 3) ahead of "old"
        // (dateMS 1), even for bob without manage rights.
        PaginationResponseDTO<NewsDTO> page = ok(announcements.getAnnouncementsForPopup());
        assertEquals(List.of("new", "old"), titles(page.getPageElements()));
    }

    @Test
    void oneAnnouncementWithCreatorAndAvatarsOrAnEmptyOne() {
        int id = posted("one").getNewsId();
        signIn("bob");
        NewsDTO news = ok(announcements.getAnnouncementById(id));
        assertEquals("one", news.getTitle());
        assertEquals("admin", news.getCreator());
        // Built from the host's base URL and the creator's name. The editor URL is the same
        // because saving records admin as both creator and editor.
        assertEquals("http://jira.test/secure/useravatar?ownerId=admin", news.getCreatorAvatarURL());
        assertEquals("http://jira.test/secure/useravatar?ownerId=admin", news.getEditorAvatarURL());
        // An id that matches nothing still gives 200, with an empty NewsDTO rather than a 404.
        assertEquals(new NewsDTO(), ok(announcements.getAnnouncementById(id + 1)));
    }

    @Test
    void markAsReadLeavesOnlyLaterAnnouncementsUnread() {
        long now = System.currentTimeMillis();
        // Dated one second before the test starts, so marking as read covers it. "after" is dated
        // a minute ahead and stays unread after the mark.
        post("before", "", true, now - 1000);
        signIn("bob");
        assertEquals(List.of("before"), titles(setup().getUnreadAnnouncements()));
        assertEquals(200, announcements.markNewsAsRead().getStatus());
        assertEquals(List.of(), setup().getUnreadAnnouncements());
        signIn("admin");
        post("after", "", true, now + 60_000);
        signIn("bob");
        assertEquals(List.of("after"), titles(setup().getUnreadAnnouncements()));
    }

    @Test
    void updateChangesContentAndRecordsEditor() {
        NewsDTO news = posted("draft");
        grant(List.of(), List.of("news-editors"));
        signIn("alice");
        long before = System.currentTimeMillis();
        // The request's creator "mallory" is ignored: the stored creator stays admin, the editor
        // becomes the signed-in alice, and dateMS keeps 1 while only the edited date moves to the
        // update time.
        NewsDTO change = NewsDTO.builder().newsId(news.getNewsId()).title("final").description("done").active(false).creator("mallory").build();
        assertEquals(202, announcements.updateNews(change).getStatus());
        NewsDTO updated = ok(announcements.getAnnouncementById(news.getNewsId()));
        assertEquals(List.of("final", "done", false, "admin", "alice"),
                List.of(updated.getTitle(), updated.getDescription(), updated.isActive(), updated.getCreator(), updated.getEditedBy()));
        assertTrue(updated.getEditedDateMS() >= before);
        assertEquals(1, updated.getDateMS());
    }

    @Test
    void deleteRemovesTheAnnouncement() {
        int id = posted("gone").getNewsId();
        posted("kept");
        assertEquals(202, announcements.deleteNews(id).getStatus());
        PaginationResponseDTO<NewsDTO> page = all();
        assertEquals(List.of("kept"), titles(page.getPageElements()));
        assertEquals(1, page.getTotalElements());
    }

    @Test
    void createStoresCurrentUserAsCreatorAndEditor() {
        grant(List.of("bob"), List.of());
        signIn("bob");
        // Creator and editor from the request are replaced by the signed-in bob, while title,
        // description and dateMS 7 are kept.
        NewsDTO news = NewsDTO.builder().title("t").description("d").active(true).creator("mallory").editedBy("mallory").dateMS(7).build();
        assertEquals(202, announcements.saveNews(news).getStatus());
        NewsDTO stored = all().getPageElements().get(0);
        assertEquals(List.of("t", "d", "bob", "bob", 7L), List.of(stored.getTitle(), stored.getDescription(), stored.getCreator(), stored.getEditedBy(), stored.getDateMS()));
    }

    @Test
    void setupGivesFlagsAndUnreadActiveAnnouncements() {
        post("shown", "", true, 1);
        post("inactive", "", false, 2);
        signIn("bob");
        UserSetupDTO setup = setup();
        // Order is logged in, admin, licensed, evaluation, can manage; bob is only signed in,
        // under the default full licence.
        assertEquals(List.of(true, false, true, false, false),
                List.of(setup.isLoggedIn(), setup.isAdmin(), setup.isLicensed(), setup.isEvaluation(), setup.isCanManageAnnouncements()));
        assertEquals(List.of("shown"), titles(setup.getUnreadAnnouncements()));
    }

    @Test
    void addListAndDeletePermissions() {
        // bob appears twice here and again in the next grant, yet is listed once; the first
        // grant's order fixes bob before alice.
        grant(List.of("bob", "bob"), List.of("news-editors"));
        grant(List.of("bob", "alice"), List.of());
        assertEquals(List.of("bob", "alice"), ok(permissions.getPermissionDataForType("USER")));
        assertEquals(List.of("news-editors"), ok(permissions.getPermissionDataForType("GROUP")));
        // After removal only alice remains, so removing one user leaves the others untouched.
        assertEquals(202, permissions.deletePermission("USER", "bob").getStatus());
        assertEquals(List.of("alice"), ok(permissions.getPermissionDataForType("USER")));
    }

    @Test
    void activeUsersMatchByWordStartAndLeaveInactiveOut() {
        // An empty query lists every active user, sorted by name. "AL" begins a word only of
        // alice, with case ignored.
        assertEquals(List.of("admin", "alice", "bob"), ok(permissions.getActiveUsers("")));
        assertEquals(List.of("alice"), ok(permissions.getActiveUsers("AL")));
    }

    @Test
    void groupsMatchByNamePart() {
        // Matches a part inside the name, with case ignored, unlike the user search, which matches
        // only word starts.
        assertEquals(List.of("news-editors"), ok(permissions.getGroups("EDIT")));
    }

    @Test
    void utilsReportLicenceAndEvaluation() {
        UtilsController utils = host.getComponent(UtilsController.class);
        assertEquals(List.of(true, false), List.of(ok(utils.isAddonLicensed()), ok(utils.isEvaluationLicense())));
        license(true, null);
        assertEquals(true, ok(utils.isEvaluationLicense()));
        unlicense();
        assertEquals(List.of(false, false), List.of(ok(utils.isAddonLicensed()), ok(utils.isEvaluationLicense())));
    }

    @ParameterizedTest
    @CsvSource({"AnnouncementsListAction, Announcements", "AnnouncementsPermissionAction, Announcement permissions"})
    void pagesShowSuccessNoPermissionOrLicenceError(String alias, String heading) throws Exception {
        // The same three outcomes are checked for each action alias in turn.
        assertTrue(host.page(alias).contains("<h1>" + heading + "</h1>"));
        signIn("bob");
        assertTrue(host.page(alias).contains("<h1>" + NO_PERMISSION + "</h1>"));
        unlicense();
        signIn("admin");
        // A missing licence blocks even admin, whose permission alone would show the page.
        assertTrue(host.page(alias).contains("<h1>News Popup has no valid license.</h1>"));
    }

    @Test
    void checksComeInOrder() {
        unlicense();
        signIn("bob");
        // bob would also lack permission, but the licence error comes first, for reading and for
        // saving.
        assertError(403, INVALID_LICENSE, announcements.getAnnouncements(null, "EDITION_DATE", "DESC", 10, 0, 1));
        assertError(403, INVALID_LICENSE, announcements.saveNews(new NewsDTO()));
        signIn(null);
        // Still unlicensed, but signed out: the popup gives the 401 login error rather than the
        // licence error. The setup call reports 403 with its own text, and the group search
        // answers with the permission message.
        assertError(401, "You must be logged in.", announcements.getAnnouncementsForPopup());
        assertError(403, "com.dramevik.jira.newspopup.exception.not-logged-in", permissions.checkUserAnnouncementsPermissions());
        assertError(403, NO_PERMISSION, permissions.getGroups(""));
        license(false, null);
        grant(List.of(), List.of("news-editors"));
        signIn("alice");
        // With the licence back, membership in news-editors lets alice list announcements, but not
        // read the permission lists.
        assertEquals(200, announcements.getAnnouncements(null, "EDITION_DATE", "DESC", 10, 0, 1).getStatus());
        assertError(403, NO_PERMISSION, permissions.getPermissionDataForType("USER"));
    }

    @Test
    void listedUsersAndGroupsMayManageAnnouncements() {
        signIn("bob");
        // No announcement 1 was ever posted, so after the grant 202 also holds for an id that
        // matches nothing.
        assertError(403, NO_PERMISSION, announcements.deleteNews(1));
        grant(List.of("bob"), List.of());
        signIn("bob");
        assertEquals(202, announcements.deleteNews(1).getStatus());
        signIn("alice");
        assertFalse(setup().isCanManageAnnouncements());
        grant(List.of(), List.of("news-editors"));
        signIn("alice");
        assertTrue(setup().isCanManageAnnouncements());
    }

    @Test
    void licenceWithErrorCountsAsUnlicensed() {
        license(true, LicenseError.EXPIRED);
        // An expired evaluation licence counts as no licence: the popup refuses it and evaluation
        // reads false.
        assertError(403, INVALID_LICENSE, announcements.getAnnouncementsForPopup());
        assertEquals(false, ok(host.getComponent(UtilsController.class).isEvaluationLicense()));
    }

    @Test
    void evaluationCutsOnlyDescriptionsOverTheLimit() {
        post("whole", "w".repeat(400), true, 1);
        post("cut", "c".repeat(401), true, 2);
        post("none", null, true, 0);
        license(true, null);
        List<NewsDTO> news = all().getPageElements();
        // Posted under a full licence and cut only when read: 401 characters become the first 400
        // plus "...". Exactly 400 stay whole, and a null description stays null.
        assertEquals("c".repeat(400) + "...", news.get(0).getDescription());
        assertEquals("w".repeat(400), news.get(1).getDescription());
        assertNull(news.get(2).getDescription());
    }

    @Test
    void failuresGiveErrorStatuses() {
        // The type name is matched case-sensitively, so "user" fails the enum lookup and lands in
        // the 500 branch with that exception's message.
        assertError(500, "No enum constant com.dramevik.jira.newspopup.dto.PermissionType.user", permissions.getPermissionDataForType("user"));
        // A null user list gives 404 with this text, which RestExceptionHandler maps from a
        // NotFoundException.
        assertError(404, "The permissions could not be added.", permissions.addPermissionToUsersOrGroups(new PermissionItemsDTO(null, List.of())));
        assertError(500, "The announcement could not be updated.", announcements.updateNews(NewsDTO.builder().newsId(99).build()));
    }
}
