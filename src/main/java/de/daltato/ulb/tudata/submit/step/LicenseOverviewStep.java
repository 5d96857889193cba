package de.daltato.ulb.tudata.submit.step;

import de.daltato.ulb.tudata.license.LicenseObject;
import de.daltato.ulb.tudata.license.LicenseUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dspace.app.util.SubmissionInfo;
import org.dspace.app.util.Util;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Bitstream;
import org.dspace.content.BitstreamFormat;
import org.dspace.content.Bundle;
import org.dspace.content.Item;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.BitstreamFormatService;
import org.dspace.content.service.BitstreamService;
import org.dspace.content.service.ItemService;
import org.dspace.core.Context;
import org.dspace.core.LogManager;
import org.dspace.submit.AbstractProcessingStep;

/**
 * Submission step that stores the chosen license as dc.rights and dc.rights.uri and, for listed
 * licenses, puts the license text into a CC-LICENSE bundle of the item.
 */
public class LicenseOverviewStep extends AbstractProcessingStep {

	private final Logger log = Logger.getLogger(LicenseOverviewStep.class); // The logger for this class.
	
	private final ItemService itemService = ContentServiceFactory.getInstance().getItemService();
	private final BitstreamService bitstreamService = ContentServiceFactory.getInstance().getBitstreamService();
	private final BitstreamFormatService bitstreamFormatService = ContentServiceFactory.getInstance().getBitstreamFormatService();
	
	private List<LicenseObject> licenseList = new ArrayList<LicenseObject>(); // The list of licences.
	
	private String baseDir; // The path to the root directory of dspace.
	
	/**
	 * Creates a new instance of this step. Loads the list of licenses and
	 * reads the dspace root directory from the configuration.
	 * 
	 * @throws ServletException
	 */
	public LicenseOverviewStep() throws ServletException {
		try {
			// If loading fails, the list stays empty and doProcessing returns 1 for every request.
			licenseList = LicenseUtil.getLicenseObjectsFromJson();
		} catch (IOException e) {
			e.printStackTrace();
		}
		baseDir = configurationService.getProperty("dspace.dir");
	}
	
	/**
	 * Processes the "License Step of the submission".
	 * Adds a license to the creative commons or TU Data collection 
	 * licenses bundle of the bitstream to the item.
	 */
	@Override
	public int doProcessing(Context context, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SubmissionInfo submissionInfo) throws ServletException, IOException, SQLException, AuthorizeException {
		
		// With no licenses loaded, the item is left untouched.
		if (licenseList.isEmpty()) {
			return LicenseUtil.STATUS_FILE_NOT_FOUND;
		}

		String buttonPressed = Util.getSubmitButton(httpServletRequest, "submit_next");
		boolean licenseGranted = false;

		// Load the user's decision about the License
		String license = httpServletRequest.getParameter("selected_license");
		if (license != null) {
			if (buttonPressed.equals("submit_next")) {
				licenseGranted = true;
			}
		} else if (buttonPressed.equals("submit_next")) {
			// If not found, return a processing error
			return LicenseUtil.STATUS_NO_LICENSE_SELECTED;
		}

		// If a license was selected and one of the navigation buttons was pressed,
		// store the selected license
		if (license != null && (buttonPressed.equals("submit_next")
				|| buttonPressed.equals("submit_prev")
				|| buttonPressed.equals("submit_change")
				|| buttonPressed.startsWith("submit_jump_")
				|| buttonPressed.equals("submit_cancel"))) {
			log.info(LogManager.getHeader(context, "accept_license", submissionInfo.getSubmissionLogInfo()));

			Item item = submissionInfo.getSubmissionItem().getItem();

			// Runs before the checks below, so a return of 2 or 3 still leaves the item without
			// its earlier CC-LICENSE bundles.
			removeLicense(context, item);
			
			// Empty rather than null, so an id with no match in the list passes the isEmpty checks
			// below with both values empty.
			String licenseName = "";
			String licenseURL = "";
			if(!license.equals(LicenseUtil.OTHER_LICENSE_ID)) {
				for(LicenseObject l : licenseList) {
					if(l.getId().equals(license)) {
						licenseName = l.getName();
						licenseURL = l.getUrl();
						break;
					}
				}
			}
			else {
				// Fetch the values of the fields dc_rights and dc_rights_uri
				licenseName = httpServletRequest.getParameter("dc_rights_name");
				licenseURL = httpServletRequest.getParameter("dc_rights_url");
			}
			
			// Only an empty id with no name and no URL gives 2; any other unknown id goes on with
			// empty values.
			if(license.isEmpty() && licenseName.isEmpty() && licenseURL.isEmpty()) {
				return LicenseUtil.STATUS_NO_LICENSE_SELECTED;
			}
			else if(license.equalsIgnoreCase(LicenseUtil.OTHER_LICENSE_ID) && (licenseName.isEmpty() || licenseURL.isEmpty())) {
				// missing name or URL of a user-defined license
				return LicenseUtil.STATUS_LICENSE_INCOMPLETE;
			}
			
			// Only listed ids have a license file; "none" and "other" store metadata only. A
			// failed read returns 1 after the old bundles are already removed.
			if(!license.equalsIgnoreCase(LicenseUtil.NO_LICENSE_ID) && !license.equalsIgnoreCase(LicenseUtil.OTHER_LICENSE_ID)) {
				try {
					addLicenseInBitstream(context, item, license);
				}
				catch (IOException ex) {
					log.error("No licenses file found. License id: " + license);
					return LicenseUtil.STATUS_FILE_NOT_FOUND;
				} catch (SQLException ex) {
					log.error("No bundle found.");
					return LicenseUtil.STATUS_FILE_NOT_FOUND;
				} catch (AuthorizeException ex) {
					log.error("No licenses file found. License id: " + license);
					return LicenseUtil.STATUS_FILE_NOT_FOUND;
				}
			}
			
			// Both fields are cleared first, so after this step the item holds exactly the values
			// added below.
			itemService.clearMetadata(context, item, "dc", "rights", null, "*");
			itemService.clearMetadata(context, item, "dc", "rights", "uri", "*");
			
			// Set the rights metadata of the item
			if(license.equalsIgnoreCase(LicenseUtil.NO_LICENSE_ID)) {
				// For "none" only the URI is stored. It stays empty unless the list has an entry
				// with the id "none".
				itemService.addMetadata(context, item, "dc", "rights", "uri", null, licenseURL);
			}
			else {
				itemService.addMetadata(context, item, "dc", "rights", null, null, licenseName);
				itemService.addMetadata(context, item, "dc", "rights", "uri", null, licenseURL);
			}

			// Sends the events queued by the bundle and metadata changes above.
			context.dispatchEvents();
		}

		return STATUS_COMPLETE;
	}
	
	/**
	 * Returns the number of pages of this step.
	 * 
	 */
	@Override
	public int getNumberOfPages(HttpServletRequest request, SubmissionInfo subInfo) throws ServletException {
		return 1;
	}
	
	/**
	 * Adds the license to the bitstream.
	 * @param context The Context.
	 * @param item The Item.
	 * @param licenseID The ID of the given license.
	 * @throws IOException Caused by {@link Files#readAllBytes(Path)}.
	 * @throws SQLException Caused by {@link #addDepositLicense(Context, String, String, String, Item)}.
	 * @throws AuthorizeException Caused by {@link #addDepositLicense(Context, String, String, String, Item)}.
	 */
	private void addLicenseInBitstream(Context context, Item item, String licenseID) throws IOException, SQLException, AuthorizeException {
		// The id comes from the request and must not leave the licenses directory
		if (licenseID.contains("/") || licenseID.contains("\\") || licenseID.contains("..")) {
			throw new IOException("Invalid license id: " + licenseID);
		}
		String postFix = ".txt", licenseFormat = "Text";
		// Check if we need the RDF XML License format
		if (licenseID.startsWith("CC-") || licenseID.startsWith("CC0-")) {
			postFix = ".rdf";
			licenseFormat = "RDF XML";
		}
		// The id picks the file. For example, "CC-BY-4.0" reads baseDir +
		// "/config/licenses/license_CC-BY-4.0.rdf" with format "RDF XML", and "MIT" reads
		// "license_MIT.txt" with format "Text".
		String licenseTextName = "license_" + licenseID + postFix;
		// read the file licenses_$licenseID.$postFix
		String licenseText = new String(Files.readAllBytes(Paths.get(baseDir + "/config/licenses/" + licenseTextName)),
				StandardCharsets.UTF_8);
		addDepositLicense(context, licenseTextName, licenseText, licenseFormat, item);
	}
	
	/**
	 * Creates a new bitstream in the license bundle with the license.
	 * @param context The Context.
	 * @param licenseName Name of the given license.
	 * @param license The license.
	 * @param licenseFormat The License format.
	 * @param item The Item.
	 * @throws SQLException Caused by {@link BitstreamFormatService#findByShortDescription(Context, String)}, {@link BitstreamFormatService#guessFormat(Context, Bitstream)}, {@link Bitstream#setFormat(Context, BitstreamFormat)}, {@link Bitstream#setName(Context, String)} and {@link Bitstream#setSource(Context, String)}
	 * @throws IOException Caused by {@link BitstreamService#create(Context, Bundle, InputStream)}
	 * @throws AuthorizeException  Caused by {@link BitstreamService#create(Context, Bundle, InputStream)}
	 */
	private void addDepositLicense(Context context, String licenseName, String license, String licenseFormat, Item item) throws SQLException, IOException, AuthorizeException {
		InputStream lis = new ByteArrayInputStream(license.getBytes("UTF-8"));

		Bitstream lbs;
		List<Bundle> bundles = itemService.getBundles(item, "CC-LICENSE");
		// Check if there is any bundle for adding a new bitstream to any item.
		if (bundles.size() < 1) {
			// With no CC-LICENSE bundle, createSingleBitstream makes the bundle and the bitstream
			// together. Since removeLicense runs first in doProcessing, this is the usual path.
			lbs = itemService.createSingleBitstream(context, lis, item, "CC-LICENSE");
		} else {
			lbs = bitstreamService.create(context, bundles.get(0), lis);
		}
		// close the stream
		lis.close();

		// find the (won't add a new one) RDF/TXT format
		BitstreamFormat bf = bitstreamFormatService.findByShortDescription(context, licenseFormat);
		// Uses the registered format with this short description if there is one, otherwise a
		// format guessed from the new bitstream.
		if (bf == null) {
			bf = bitstreamFormatService.guessFormat(context, lbs);
		}
		lbs.setFormat(context, bf);
		lbs.setName(context, licenseName);
		lbs.setSource(context, licenseName);
		bitstreamService.update(context, lbs);
	}
	
	/**
	 * Removes the license from the bundle of the given item.
	 * @param context The context.
	 * @param item The Item.
	 * @throws SQLException Caused by {@link ItemService#removeBundle(Context, Item, Bundle)}
	 * @throws AuthorizeException Caused by {@link ItemService#removeBundle(Context, Item, Bundle)}
	 * @throws IOException Caused by {@link ItemService#removeBundle(Context, Item, Bundle)}
	 */
	private void removeLicense(Context context, Item item) throws SQLException, AuthorizeException, IOException {
		// Fetch all licenses from the bundle CC-LICENSE
		List<Bundle> bunds = itemService.getBundles(item, "CC-LICENSE");
		// Removes every CC-LICENSE bundle, not just the first, so at most one license bitstream
		// remains after addDepositLicense.
		for (Bundle bund : bunds) {
			itemService.removeBundle(context, item, bund);
		}
	}
}
