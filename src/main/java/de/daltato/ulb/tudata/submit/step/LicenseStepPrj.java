package de.daltato.ulb.tudata.submit.step;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dspace.app.util.SubmissionInfo;
import org.dspace.app.util.Util;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Item;
import org.dspace.core.Context;
import org.dspace.core.LogManager;
import org.dspace.submit.step.LicenseStep;

/**
 * Launches the usual step LicenseStep
 * @see org.dspace.submit.step.LicenseStep
 */
public class LicenseStepPrj extends LicenseStep {
	
	private static Logger log = Logger.getLogger(LicenseStepPrj.class); //The logger for the class LicenseStepPrj

	/**
	 * Do the usual LicenseStep processing + remove any previous DSpace default
	 * license.
	 * 
	 * @see LicenseStep#doProcessing
	 */
	@Override
	public int doProcessing(Context context, HttpServletRequest request, HttpServletResponse response, SubmissionInfo subInfo)
			throws ServletException, IOException, SQLException, AuthorizeException {
		// "submit_cancel" is the value used when the request names no submit button.
		String buttonPressed = Util.getSubmitButton(request, "submit_cancel");
		boolean licenseGranted = false;

		// Load the user's decision about the License
		String decision = request.getParameter("decision");
		// Acceptance on "next" needs decision "accept" (in any case), while "submit_grant" accepts
		// on its own. "next" without acceptance returns 1 and the item is left unchanged.
		if (decision != null && decision.equalsIgnoreCase("accept") && buttonPressed.equals("submit_next")) {
			licenseGranted = true;
		} else if (buttonPressed.equals("submit_grant")) {
			// If the user explicitly accepted the license.
			licenseGranted = true;
		} else if (buttonPressed.equals("submit_reject")) {
			// If the user explicitly rejected the license.
			return STATUS_LICENSE_REJECTED;
		} else if (buttonPressed.equals("submit_next")) {
			// If the user didn't accept the license but just proceeded to the next page, the license is rejected
			return STATUS_LICENSE_REJECTED;
		}

		// If the license was granted with the "grant" or "next" button
		if (licenseGranted && (buttonPressed.equals("submit_grant")
				|| buttonPressed.equals("submit_next"))) {
			// Only grant or an accepted next reaches this point. Cancel and all other buttons
			// return STATUS_COMPLETE without touching the item.
			log.info(LogManager.getHeader(context, "accept_license",subInfo.getSubmissionLogInfo()));
			Item item = subInfo.getSubmissionItem().getItem();

			// remove DSpace standard license (if it exists)
			// * Fetch all licenses from the bundle LICENSE
			// * Delete these bundles
			itemService.removeDSpaceLicense(context, item);

			context.dispatchEvents();
		}
		return STATUS_COMPLETE;
	}	
}
