/*
 * Drives three submission steps through doProcessing on a fresh workspace item, using mock
 * requests. The test then checks the item's dc metadata and bundles, along with the int each step
 * returns. The license overview step is run several times on one item, so each call must replace
 * what the previous selection stored.
 */
package de.daltato.ulb.tudata.submit.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.dspace.app.util.SubmissionInfo;
import org.dspace.content.Bitstream;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.dspace.submit.AbstractProcessingStep;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SubmissionStepsTest extends AbstractDSpaceTest {
    private final ConfigurationService cfg = DSpaceServicesFactory.getInstance().getConfigurationService();
    private WorkspaceItem workspaceItem;
    private Item item;

    @Before
    public void createSubmission() throws Exception {
        // Each test gets its own community, collection and workspace item, so the metadata and
        // bundles start empty.
        workspaceItem = createWorkspaceItem(createCollection(createCommunity(null, "Submissions")));
        item = workspaceItem.getItem();
    }

    /** The step's doProcessing on a request with these parameter name, value pairs. */
    private int process(AbstractProcessingStep step, String... parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Parameters are read in name, value pairs; an odd count fails at parameters[i + 1]. The
        // response passed on is null.
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        return step.doProcessing(context, request, null, SubmissionInfo.load(request, workspaceItem));
    }

    private List<String> values(String element, String qualifier) {
        // The qualifier null selects unqualified values, and Item.ANY matches every language.
        return content.getItemService().getMetadata(item, "dc", element, qualifier, Item.ANY).stream()
                .map(v -> v.getValue()).collect(Collectors.toList());
    }

    private List<Bitstream> bundle(String name) throws Exception {
        // Collects the bitstreams of every bundle with this name, giving an empty list when there
        // is none.
        return content.getItemService().getBundles(item, name).stream().flatMap(b -> b.getBitstreams().stream())
                .collect(Collectors.toList());
    }

    @Test
    public void licenseOverviewStoresTheChosenLicense() throws Exception {
        LicenseOverviewStep step = new LicenseOverviewStep();
        // For CC-BY-4.0 the step stores the license name in dc.rights and its URL in
        // dc.rights.uri. It also stores a CC-LICENSE bitstream whose content matches
        // config/licenses/license_CC-BY-4.0.rdf.
        assertEquals(0, process(step, "submit_next", "", "selected_license", "CC-BY-4.0"));
        assertEquals(Arrays.asList("Creative Commons Attribution 4.0 International"), values("rights", null));
        assertEquals(Arrays.asList("https://creativecommons.org/licenses/by/4.0/"), values("rights", "uri"));
        Bitstream rdf = bundle("CC-LICENSE").get(0);
        assertEquals("RDF XML", rdf.getFormat(context).getShortDescription());
        assertEquals(new String(Files.readAllBytes(new File(cfg.getProperty("dspace.dir"), "config/licenses/license_CC-BY-4.0.rdf").toPath()), "UTF-8"),
                IOUtils.toString(content.getBitstreamService().retrieve(context, rdf), "UTF-8"));

        // Choosing MIT replaces the rights and leaves only license_MIT.txt in CC-LICENSE; the
        // earlier RDF is gone.
        assertEquals(0, process(step, "submit_next", "", "selected_license", "MIT"));
        assertEquals(Arrays.asList("MIT License"), values("rights", null));
        assertEquals(Arrays.asList("license_MIT.txt"), bundle("CC-LICENSE").stream().map(Bitstream::getName).collect(Collectors.toList()));

        // "other" takes its name and URL from dc_rights_name and dc_rights_url and empties the
        // CC-LICENSE bundle.
        assertEquals(0, process(step, "submit_next", "", "selected_license", "other", "dc_rights_name", "Own", "dc_rights_url", "https://own.example/"));
        assertEquals(Arrays.asList("Own"), values("rights", null));
        assertEquals(Arrays.asList("https://own.example/"), values("rights", "uri"));
        assertTrue(bundle("CC-LICENSE").isEmpty());

        // An empty URL for "other" gives 3. "none" gives 0 and clears dc.rights. A request with no
        // selected_license gives 2.
        assertEquals(3, process(step, "submit_next", "", "selected_license", "other", "dc_rights_name", "Own", "dc_rights_url", ""));
        assertEquals(0, process(step, "submit_next", "", "selected_license", "none"));
        assertTrue(values("rights", null).isEmpty());
        assertEquals(2, process(step, "submit_next", ""));
    }

    @Test
    public void licenseOverviewWithoutAListLeavesTheItemAlone() throws Exception {
        String list = cfg.getProperty("license.json.url");
        // The configuration service is shared with later tests, so the real list URL is put back
        // in finally. Without a list, the step returns 1 and writes nothing.
        cfg.setProperty("license.json.url", list + ".missing");
        try {
            assertEquals(1, process(new LicenseOverviewStep(), "submit_next", "", "selected_license", "MIT"));
            assertTrue(values("rights", null).isEmpty());
        } finally {
            cfg.setProperty("license.json.url", list);
        }
    }

    @Test
    public void licenseStepRemovesTheDefaultLicenseOnlyWhenAccepted() throws Exception {
        // Puts a LICENSE bundle on the item, which the step should remove only on acceptance.
        content.getItemService().createSingleBitstream(context, new ByteArrayInputStream("licence".getBytes()), item, "LICENSE");
        LicenseStepPrj step = new LicenseStepPrj();
        // submit_next without a decision returns 1, as does submit_reject, and both keep the
        // bitstream. decision=accept returns 0 and empties the bundle, and so does submit_grant
        // alone.
        assertEquals(1, process(step, "submit_next", ""));
        assertEquals(1, process(step, "submit_reject", ""));
        assertEquals(1, bundle("LICENSE").size());
        assertEquals(0, process(step, "submit_next", "", "decision", "accept"));
        assertTrue(bundle("LICENSE").isEmpty());

        content.getItemService().createSingleBitstream(context, new ByteArrayInputStream("licence".getBytes()), item, "LICENSE");
        assertEquals(0, process(step, "submit_grant", ""));
        assertTrue(bundle("LICENSE").isEmpty());
    }

    @Test
    public void subjectDdcMappingMapsEachDfgSubjectOnce() throws Exception {
        // Three DFG subjects are expected to give two DDC values, so two of them map to the same
        // value. The second run adds nothing, so no value is stored twice.
        content.getItemService().addMetadata(context, item, "dc", "subject", "classification", null,
                Arrays.asList("409-01 Theoretische Informatik", "409-02 Softwaretechnik und Programmiersprachen", "201-01 Biochemie"));
        SubjectDdcMapping step = new SubjectDdcMapping();
        assertEquals(0, process(step));
        assertEquals(0, process(step));
        assertEquals(Arrays.asList("570", "004"), values("subject", "ddc"));
    }
}
