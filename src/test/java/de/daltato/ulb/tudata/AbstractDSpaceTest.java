/*
 * Base class for the integration tests. A class-level hook starts the DSpace kernel once and
 * migrates the database. Each test then gets a fresh Context with authorisation turned off and a
 * shared administrator as its current user, and that Context is aborted after the test. Subclasses
 * build content through the protected helpers, which chain: createItem installs what
 * createWorkspaceItem builds, and createWorkspaceItem attaches the given files to a new ORIGINAL
 * bundle. Only data that is committed outlives a test, as the administrator does.
 */
package de.daltato.ulb.tudata;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;
import org.dspace.eperson.Group;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.EPersonService;
import org.dspace.eperson.service.GroupService;
import org.dspace.servicemanager.DSpaceKernelImpl;
import org.dspace.servicemanager.DSpaceKernelInit;
import org.dspace.storage.rdbms.DatabaseUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the DSpace kernel once on the install tree (system property dspace.dir, with db.url
 * pointing at an in-memory H2 database) and gives each test a Context with an administrator.
 */
public abstract class AbstractDSpaceTest {
    /**
     * Replaced by openContext before each test and aborted by closeContext after it, so no test
     * sees another's uncommitted work.
     */
    protected Context context;
    protected EPerson admin;
    protected final ContentServiceFactory content = ContentServiceFactory.getInstance();

    @BeforeClass
    public static void startKernel() throws Exception {
        // getKernel(null) returns the shared kernel, so the running check keeps a later test class
        // in the same JVM from starting it a second time.
        DSpaceKernelImpl kernel = DSpaceKernelInit.getKernel(null);
        if (!kernel.isRunning()) {
            kernel.start(System.getProperty("dspace.dir"));
            // Brings the database schema up to date before any test uses it; this runs only on the
            // start that actually boots the kernel.
            DatabaseUtils.updateDatabase();
        }
    }

    @Before
    public void openContext() throws Exception {
        EPersonService ePersonService = EPersonServiceFactory.getInstance().getEPersonService();
        GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();
        context = new Context();
        // With authorisation off, the helpers and tests can create communities, groups, policies
        // and items without permission checks.
        context.turnOffAuthorisationSystem();
        // Looked up first because an administrator committed by an earlier test is still in the
        // database; only the first test to run creates one.
        admin = ePersonService.findByEmail(context, "admin@example.org");
        if (admin == null) {
            admin = ePersonService.create(context);
            admin.setEmail("admin@example.org");
            ePersonService.update(context, admin);
            // Membership in the built-in administrators group is what makes this account an
            // administrator.
            Group administrators = groupService.findByName(context, Group.ADMIN);
            groupService.addMember(context, administrators, admin);
            groupService.update(context, administrators);
            // Committed, unlike the rest of a test's data, so the administrator survives the abort
            // in closeContext and later tests find it by email.
            context.commit();
        }
        context.setCurrentUser(admin);
    }

    @After
    public void closeContext() {
        // A test may already have closed its Context; only a valid one is aborted, which rolls
        // back whatever the test left uncommitted.
        if (context != null && context.isValid()) {
            context.abort();
        }
    }

    /**
     * Creates an account with only an email set, in the test's Context and uncommitted.
     */
    protected EPerson createEPerson(String email) throws Exception {
        EPersonService ePersonService = EPersonServiceFactory.getInstance().getEPersonService();
        EPerson person = ePersonService.create(context);
        person.setEmail(email);
        ePersonService.update(context, person);
        return person;
    }

    /** A community below parent (null: at the top) with this name. */
    protected Community createCommunity(Community parent, String name) throws Exception {
        Community community = content.getCommunityService().create(parent, context);
        content.getCommunityService().setMetadata(context, community, "name", name);
        content.getCommunityService().update(context, community);
        return community;
    }

    protected Collection createCollection(Community parent) throws Exception {
        return content.getCollectionService().create(context, parent);
    }

    /** A workspace item in the collection with a file in ORIGINAL for each name, content pair. */
    protected WorkspaceItem createWorkspaceItem(Collection collection, String... files) throws Exception {
        WorkspaceItem workspaceItem = content.getWorkspaceItemService().create(context, collection, false);
        Bundle original = content.getBundleService().create(context, workspaceItem.getItem(), "ORIGINAL");
        // files alternates name and content, so it is read in steps of two. For example, ("a.txt",
        // "file a", "b.txt", "file b") gives two bitstreams, a.txt and then b.txt. An odd count
        // makes files[i + 1] run past the end with an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            Bitstream bitstream = content.getBitstreamService().create(context, original,
                    new ByteArrayInputStream(files[i + 1].getBytes(StandardCharsets.UTF_8)));
            bitstream.setName(context, files[i]);
            // The name is set on the line before this one, so guessFormat has it to work from.
            bitstream.setFormat(context, content.getBitstreamFormatService().guessFormat(context, bitstream));
            content.getBitstreamService().update(context, bitstream);
        }
        return workspaceItem;
    }

    /** An archived item, as {@link #createWorkspaceItem} makes it. */
    protected Item createItem(Collection collection, String... files) throws Exception {
        // installItem turns the workspace item into an archived item in the collection and gives
        // it a handle.
        return content.getInstallItemService().installItem(context, createWorkspaceItem(collection, files));
    }
}
