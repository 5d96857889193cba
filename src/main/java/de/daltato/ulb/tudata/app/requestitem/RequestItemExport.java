/*
 * Wraps a request item together with its zip export file, found from the request token and the
 * item's UUID, and decides whether that file may be downloaded. The file is looked up once in the
 * constructor and stays null when no regular file exists at that path.
 */
package de.daltato.ulb.tudata.app.requestitem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import org.dspace.app.requestitem.RequestItem;

public class RequestItemExport {

	RequestItem requestItem;
	File file;

    public RequestItemExport(RequestItem requestItem) throws Exception {
		this.requestItem = requestItem;
		String fileFullPath = RequestItemUtils.getFullPath(requestItem.getToken(), requestItem.getItem().getID().toString());
		file = new File(fileFullPath);
		// Keeps the file only when the path names an existing regular file, so later checks can
		// simply test for null.
		if (!(file.exists() && file.isFile())) {
			file = null;
		}
    }

    public String getFileName() {
    	return RequestItemUtils.getFileName(requestItem.getItem().getID().toString());
    }

    public long getFileSize() {
        if (file != null && file.exists() && file.isFile()) {
        	return file.length();
        }
        return 0;
    }

    public InputStream getExportDownloadInputStream() throws Exception {
    	return new FileInputStream(file);
    }

    public boolean canDownload() {
    	if(requestItem.isAccept_request()) {
    		Date current = new Date();
    		if (requestItem.getExpires().after(current) && file != null) {
    			return true;
    		}
    	}
    	return false;
    }

	public RequestItem getRequestItem() {
		return requestItem;
	}
}
