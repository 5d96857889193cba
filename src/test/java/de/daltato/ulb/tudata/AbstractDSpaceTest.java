package de.daltato.ulb.tudata;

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
    protected Context context;
    protected EPerson admin;

    @BeforeClass
    public static void startKernel() throws Exception {
        DSpaceKernelImpl kernel = DSpaceKernelInit.getKernel(null);
        if (!kernel.isRunning()) {
            kernel.start(System.getProperty("dspace.dir"));
            DatabaseUtils.updateDatabase();
        }
    }

    @Before
    public void openContext() throws Exception {
        EPersonService ePersonService = EPersonServiceFactory.getInstance().getEPersonService();
        GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();
        context = new Context();
        context.turnOffAuthorisationSystem();
        admin = ePersonService.findByEmail(context, "admin@example.org");
        if (admin == null) {
            admin = ePersonService.create(context);
            admin.setEmail("admin@example.org");
            ePersonService.update(context, admin);
            Group administrators = groupService.findByName(context, Group.ADMIN);
            groupService.addMember(context, administrators, admin);
            groupService.update(context, administrators);
            context.commit();
        }
        context.setCurrentUser(admin);
    }

    @After
    public void closeContext() {
        if (context != null && context.isValid()) {
            context.abort();
        }
    }
}
