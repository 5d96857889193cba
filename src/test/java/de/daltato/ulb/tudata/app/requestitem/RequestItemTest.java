/*
 * Checks the item request flow end to end: which addresses a request goes to, and how an accepted
 * request is exported and downloaded. The author strategy is fetched from the service manager, so
 * the test covers whichever implementation the configuration binds. The export test commits a
 * request and then works in a second Context, as the web application would. It exports once per
 * all-files setting and reads the resulting zip back through RequestItemExport.
 */
package de.daltato.ulb.tudata.app.requestitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;
import de.daltato.ulb.tudata.app.requestitem.factory.RequestItemExportServiceFactory;
import de.daltato.ulb.tudata.app.requestitem.service.RequestItemExportService;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dspace.app.requestitem.RequestItem;
import org.dspace.app.requestitem.RequestItemAuthor;
import org.dspace.app.requestitem.RequestItemAuthorExtractor;
import org.dspace.app.requestitem.factory.RequestItemServiceFactory;
import org.dspace.app.requestitem.service.RequestItemService;
import org.dspace.content.Bitstream;
import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.core.Context;
import org.dspace.eperson.Group;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.GroupService;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.junit.Test;

public class RequestItemTest extends AbstractDSpaceTest {
    private final GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();

    @Test
    public void requestsGoToAllAdministratorsOrTheSubmitter() throws Exception {
        // Fetched by the interface's class name, so the assertions below hold for whatever
        // implementation is registered under that name.
        RequestItemAuthorExtractor strategy = DSpaceServicesFactory.getInstance().getServiceManager()
                .getServiceByName(RequestItemAuthorExtractor.class.getName(), RequestItemAuthorExtractor.class);
        // Administrators are set up at three levels: a community admin, a nested group inside the
        // collection admins, and the administrator, who is a member both directly and through the
        // nested group. This lets the test check for duplicates.
        Community community = createCommunity(null, "Requests");
        Group communityAdmins = content.getCommunityService().createAdministrators(context, community);
        groupService.addMember(context, communityAdmins, createEPerson("comm-admin@example.org"));
        Collection collection = createCollection(community);
        Group collectionAdmins = content.getCollectionService().createAdministrators(context, collection);
        Group nested = groupService.create(context);
        groupService.addMember(context, nested, createEPerson("nested-admin@example.org"));
        groupService.addMember(context, nested, admin);
        groupService.addMember(context, collectionAdmins, nested);
        groupService.addMember(context, collectionAdmins, admin);

        RequestItemAuthor author = strategy.getRequestItemAuthor(context, createItem(collection));
        assertEquals("Administrator Team", author.getFullName());
        // The author's email is a semicolon-joined list. Comparing as sets ignores order, and the
        // length check on the next line catches the administrator being listed twice, which the
        // set would hide.
        assertEquals(new HashSet<>(Arrays.asList("comm-admin@example.org", "nested-admin@example.org", "admin@example.org")),
                new HashSet<>(Arrays.asList(author.getEmail().split(";"))));
        assertEquals(3, author.getEmail().split(";").length);

        Item unadministered = createItem(createCollection(createCommunity(null, "No admins")));
        // With no community or collection administrators, the test expects the request to go to
        // the base class's administrator alone.
        assertEquals("admin@example.org", strategy.getRequestItemAuthor(context, unadministered).getEmail());
    }

    @Test
    public void anAcceptedRequestCanDownloadTheFilesAskedFor() throws Exception {
        RequestItemService requests = RequestItemServiceFactory.getInstance().getRequestItemService();
        RequestItemExportService exports = RequestItemExportServiceFactory.getInstance().getRequestItemExportService();
        // The item gets two files; a is the first bitstream of the first bundle and is the file
        // the request names.
        Item item = createItem(createCollection(createCommunity(null, "Exports")), "a.txt", "file a", "b.txt", "file b");
        Bitstream a = item.getBundles().get(0).getBitstreams().get(0);

        // The false pass requests a.txt alone and the true pass requests all files; each pass
        // makes its own request and token.
        for (boolean allFiles : new boolean[] {false, true}) {
            String token = requests.createRequest(context, a, item, allFiles, "reader@example.org", "Reader", "please");
            // Committed so the second Context, opened next, can find the request by its token.
            context.commit();
            // the web application exports in a Context of its own, on the request found by its token
            Context web = new Context();
            try {
                RequestItem request = requests.findByToken(web, token);
                // The named file is passed in both passes, but in the all-files pass the export
                // takes every file of the item.
                exports.createDownloadableExport(request, web, request.getBitstream());
                // The change is not saved with update. The lookup below runs in the same Context
                // web, and the test expects it to see the request as not accepted.
                request.setAccept_request(false);
                assertFalse(exports.getRequestItemExport(web, token).canDownload());

                request.setAccept_request(true);
                // Now accepted and saved, so the export for the same token must be downloadable.
                requests.update(web, request);
                RequestItemExport export = exports.getRequestItemExport(web, token);
                assertTrue(export.canDownload());
                // The zip is at RequestItemUtils.getFullPath of the token and the item id, where
                // createDownloadableExport wrote it. Its name and length must match what the
                // export reports.
                File zip = new File(RequestItemUtils.getFullPath(token, item.getID().toString()));
                assertEquals(zip.getName(), export.getFileName());
                assertEquals(zip.length(), export.getFileSize());
                Set<String> files = new TreeSet<>();
                try (ZipInputStream in = new ZipInputStream(export.getExportDownloadInputStream())) {
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        // Only the base name of each entry is kept, so the directory an entry sits
                        // in doesn't matter; the TreeSet keeps the names sorted and free of
                        // duplicates.
                        files.add(new File(entry.getName()).getName());
                    }
                }
                // Besides the files, the export holds the item's contents list, its Dublin Core
                // record and its handle file. The first pass has only a.txt and the second has
                // both files.
                assertEquals(new TreeSet<>(allFiles ? Arrays.asList("a.txt", "b.txt", "contents", "dublin_core.xml", "handle")
                        : Arrays.asList("a.txt", "contents", "dublin_core.xml", "handle")), files);
                // The URL ends with the request's token.
                assertTrue(exports.getDownloadURL(request, web).endsWith("/" + token));
            } finally {
                // Aborting discards this Context's uncommitted changes; the zip written to disk
                // stays.
                web.abort();
            }
        }
        // An unknown token gives null rather than an exception.
        assertNull(exports.getRequestItemExport(context, "no-such-token"));
    }
}
