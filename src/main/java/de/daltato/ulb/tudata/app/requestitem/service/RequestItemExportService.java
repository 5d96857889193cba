/*
 * Declares the operations on request-item exports: finding an export by token, building a
 * downloadable export from a bitstream, and giving its download URL; the constant is the MIME type
 * of the zip export.
 */
package de.daltato.ulb.tudata.app.requestitem.service;

import de.daltato.ulb.tudata.app.requestitem.RequestItemExport;

import org.dspace.app.itemexport.ItemExportException;
import org.dspace.app.requestitem.RequestItem;
import org.dspace.content.Bitstream;
import org.dspace.core.Context;

/**
 * Service interface class for exporting Item associated to a {@link RequestItem}.
 *
 */
public interface RequestItemExportService {
	String COMPRESSED_EXPORT_MIME_TYPE = "application/zip";

	public RequestItemExport getRequestItemExport(Context context, String token) ;

    public void createDownloadableExport(RequestItem requestItem, Context c, Bitstream oldBitstream) throws ItemExportException;

    public String getDownloadURL(RequestItem requestItem, Context context);

}
