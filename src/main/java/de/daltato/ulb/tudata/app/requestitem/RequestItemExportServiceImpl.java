package de.daltato.ulb.tudata.app.requestitem;

import de.daltato.ulb.tudata.app.requestitem.service.RequestItemExportService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dspace.app.itemexport.ItemExportException;
import org.dspace.app.itemexport.service.ItemExportService;
import org.dspace.app.requestitem.RequestItem;
import org.dspace.app.requestitem.service.RequestItemService;
import org.dspace.content.Bitstream;
import org.dspace.content.Item;
import org.dspace.content.service.BitstreamService;
import org.dspace.core.Context;
import org.dspace.services.ConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exports the item of an accepted {@link RequestItem} as a zip below the request's token, for the
 * requester to download until the request expires.
 */
public class RequestItemExportServiceImpl implements RequestItemExportService {
	private static final Logger log = Logger.getLogger(RequestItemExportServiceImpl.class);

	@Autowired(required = true)
	protected RequestItemService requestItemService;
	@Autowired(required = true)
	protected ItemExportService itemExportService;
	@Autowired(required = true)
	protected BitstreamService bitstreamService;
	@Autowired(required = true)
	protected ConfigurationService configurationService;

	@Override
	public RequestItemExport getRequestItemExport(Context context, String token) {
		RequestItem requestItem = requestItemService.findByToken(context, token);
		if (requestItem == null) {
			return null;
		}
		try {
			return new RequestItemExport(requestItem);
		} catch (Exception e) {
			log.error("Cannot read the export of request " + token, e);
			return null;
		}
	}

	/**
	 * Exports the item into the work directory, with all its files for an all-files request and
	 * with the requested file alone else, zips it to RequestItemUtils.getFullPath and lets it expire
	 * after "app.requestitemexport.life.span.hours" (default 48).
	 */
	@Override
	public void createDownloadableExport(RequestItem requestItem, Context c, Bitstream oldBitstream) throws ItemExportException {
		Item item = requestItem.getItem();
		try {
			File workDir = new File(itemExportService.getExportWorkDirectory(), requestItem.getToken());
			workDir.mkdirs();
			itemExportService.exportItem(c, Collections.singletonList(item).iterator(), workDir.getPath(), 1, false,
					!requestItem.isAllfiles());
			if (!requestItem.isAllfiles()) {
				// exportItem has dropped the item's bitstreams from the session: look this one up again
				oldBitstream = c.reloadEntity(oldBitstream);
				File itemDir = new File(workDir, "1");
				try (InputStream in = bitstreamService.retrieve(c, oldBitstream)) {
					Files.copy(in, new File(itemDir, oldBitstream.getName()).toPath());
				}
				Files.write(new File(itemDir, "contents").toPath(),
						Collections.singleton(oldBitstream.getName() + "\tbundle:" + oldBitstream.getBundles().get(0).getName()));
			}
			File zip = new File(RequestItemUtils.getFullPath(requestItem.getToken(), item.getID().toString()));
			zip.getParentFile().mkdirs();
			itemExportService.zip(workDir.getPath(), zip.getPath());

			// DSpace sets no expiry, and its setter is package-private
			int hours = configurationService.getIntProperty("app.requestitemexport.life.span.hours", 48);
			Method setExpires = RequestItem.class.getDeclaredMethod("setExpires", Date.class);
			setExpires.setAccessible(true);
			setExpires.invoke(requestItem, new Date(System.currentTimeMillis() + hours * 3600000L));
			requestItemService.update(c, requestItem);
		} catch (Exception e) {
			log.error("Export of request " + requestItem.getToken() + " failed", e);
			throw new ItemExportException(ItemExportException.EXPORT_TOO_LARGE, e.getMessage());
		}
	}

	/**
	 * The export is fetched by its token: <dspace.url>/requestitemexport/<token>.
	 */
	@Override
	public String getDownloadURL(RequestItem requestItem, Context context) {
		return configurationService.getProperty("dspace.url") + "/requestitemexport/" + requestItem.getToken();
	}
}
