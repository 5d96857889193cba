/*
 * Builds the paths of request-item export zips from configuration: one download directory per
 * token, holding a single zip named after the item ID.
 */
package de.daltato.ulb.tudata.app.requestitem;

import java.io.File;

import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;

public class RequestItemUtils {
    private static ConfigurationService configurationService = DSpaceServicesFactory.getInstance().getConfigurationService();


	public static String getExportDownloadDirectory(String token) {
		String dir=configurationService.getProperty("dspace.dir");
		// Falls back to requestexports/download under dspace.dir when the property is unset; token
		// "t1" and item "u" then give <dir>/t1/requestitem_export_u.zip.
		String downloadDir=configurationService.getProperty("app.requestitemexport.download.dir", dir + "/requestexports/download");
		
		File result=new File(downloadDir + File.separator + token) ;
		
		return result.getAbsolutePath();
	}
	
	public static String getFileName(String itemID) {
		return "requestitem_export_" + itemID + ".zip";
	}
	
	public static String getFullPath(String token, String itemID) {
		return getExportDownloadDirectory(token) + File.separator + getFileName(itemID);
	}
	
}
