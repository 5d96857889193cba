/*
 * Tests the 3D compaction client and the 3D Compact media filter against the in-process
 * ConversionStub, which serves as the JVM's HTTP proxy. The stub's assets and jobs maps show what
 * the client registered. After the filter runs, a shared cache is checked to see that it maps the
 * job id back to the bitstream.
 */
package de.daltato.ulb.tudata.threedcompact;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;
import de.daltato.ulb.tudata.app.mediafilter.ThreeDCompactFilter;

import java.util.Collections;
import java.util.HashSet;

import org.dspace.administer.RegistryLoader;
import org.dspace.app.mediafilter.MediaFilterCLITool;
import org.dspace.content.Bitstream;
import org.dspace.content.Item;
import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.dspace.services.model.CacheConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import threedcompact.ConversionStub;

public class ThreeDCompactTest extends AbstractDSpaceTest {
    private ConversionStub service;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back through port() for
        // the proxy setting.
        service = new ConversionStub(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    @After
    public void stopService() {
        service.stop();
        // The proxy properties are cleared so later tests do not route HTTP through a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void clientGivesTheJobIdOrZeroWhenRefusedOrUnreachable() throws Exception {
        ThreeCompactServiceClient client = new ThreeCompactServiceClient();
        // sendCompactJob registers the URL as an asset and then starts a job, returning the job's
        // id. The stub saw exactly that one URL.
        int jobId = client.sendCompactJob("https://repo.example/bitstream/handle/1/2/teapot.ply");
        assertTrue(service.jobs.containsKey(jobId));
        assertEquals(Collections.singleton("https://repo.example/bitstream/handle/1/2/teapot.ply"), new HashSet<>(service.assets.values()));

        // Asset 999 was never registered, so the stub answers 404 and the client returns 0.
        assertEquals(0, client.send("http://conversion.example/jobs", new JSONObject().put("inputAssets", new JSONArray().put(999))));
        // With the proxy stopped, the request cannot be sent and the client returns 0 as well.
        service.stop();
        assertEquals(0, client.sendCompactJob("https://repo.example/bitstream/handle/1/2/teapot.ply"));
    }

    @Test
    public void filterMediaSendsTheBitstreamUrlAndRecordsTheJob() throws Exception {
        ConfigurationService cfg = DSpaceServicesFactory.getInstance().getConfigurationService();
        // Loads the 3D bitstream formats from the registry file before the .ply item is created.
        RegistryLoader.loadBitstreamFormats(context, cfg.getProperty("dspace.dir") + "/config/registries/3d-formats.xml");
        Item item = createItem(createCollection(createCommunity(null, "3D models")), "model.ply", "ply\nformat ascii 1.0\nend_header\n");
        Bitstream ply = item.getBundles().get(0).getBitstreams().get(0);
        // The item is committed before the command-line tool runs, because that tool does its work
        // in its own context.
        context.commit();

        // MediaFilterCLITool.main ends with System.exit, which catchSystemExit traps and returns;
        // 0 is expected. -p picks the filter plugin and -i the item handle.
        assertEquals(0, catchSystemExit(() -> MediaFilterCLITool.main(new String[] {"-p", "3D Compact", "-i", item.getHandle()})));

        String url = cfg.getProperty("dspace.url") + "/bitstream/handle/" + item.getHandle() + "/model.ply";
        // Finds the asset registered for the bitstream URL, then the job whose stored request body
        // lists exactly that asset.
        int assetId = service.assets.entrySet().stream().filter(a -> a.getValue().equals(url)).findFirst().get().getKey();
        int jobId = service.jobs.entrySet().stream().filter(j -> j.getValue().contains("\"inputAssets\":[" + assetId + "]"))
                .findFirst().get().getKey();
        // The filter records each job in an instance-scoped cache keyed by the job id as a string,
        // with the bitstream's ID as the value.
        assertEquals(ply.getID(), DSpaceServicesFactory.getInstance().getCachingService().getCache(ThreeDCompactFilter.THREE_D_COMPACT_CACHE,
                new CacheConfig(CacheConfig.CacheScope.INSTANCE)).get(String.valueOf(jobId)));
    }
}
