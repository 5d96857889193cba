package de.daltato.ulb.tudata.app.mediafilter;

import de.daltato.ulb.tudata.threedcompact.ThreeCompactServiceClient;

import java.io.InputStream;

import org.dspace.app.mediafilter.MediaFilter;
import org.dspace.content.Bitstream;
import org.dspace.content.Item;
import org.dspace.core.Context;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.dspace.services.model.Cache;
import org.dspace.services.model.CacheConfig;

/**
 * Implementation of {@link MediaFilter} to compact 3D file.
 *
 */
public class ThreeDCompactFilter extends MediaFilter
{

	public static final String THREE_D_COMPACT_CACHE="3dCompactCache";
	/**
	 * Named cache mapping compaction job IDs to source bitstream IDs, so a finished job can be
	 * matched back to the bitstream it came from.
	 */
	private Cache cache=DSpaceServicesFactory.getInstance().getCachingService().getCache(THREE_D_COMPACT_CACHE, new CacheConfig(CacheConfig.CacheScope.INSTANCE));
	/**
	 * @return File name extension for GLB file
	 */
	@Override
	public String getFilteredName(String oldFilename)
	{
		// Appends rather than replaces the extension, e.g. "model.obj" becomes "model.obj.glb".
		return oldFilename + ".glb";
	}

	/**
	 * Returns name of bundle in which GLB file will be saved
	 */
	@Override
	public String getBundleName()
	{
		return "THUMBNAIL";
	}

	/**
	 * Returns GLB file format
	 */
	@Override
	public String getFormatString()
	{
		return "GLB";
	}

	/**
	 * Returns description of the generated bitstream
	 */
	@Override
	public String getDescription()
	{
		return "Generated glb file";
	}


	@Override
	public InputStream getDestinationStream(Item currentItem, InputStream source, boolean verbose) throws Exception
	{
		/*
		 * No GLB file here: the compaction job sent in preProcessBitstream delivers it to the
		 * service's outputUri, so the filter's part ends with the job sent and recorded.
		 */
        return null;
	}
	
	/**
	 * filter-media hands the source bitstream to this method alone: it starts its compaction job.
	 */
	@Override
	public boolean preProcessBitstream(Context c, Item item, Bitstream source, boolean verbose) throws Exception
	{
		createCompactJob(item, source, new ThreeCompactServiceClient());
		return true;
	}

	/**
	 * Sends the URL of the source bitstream to the compaction service and records the bitstream
	 * ID under the returned job ID.
	 */
	public void createCompactJob(Item item, Bitstream source, ThreeCompactServiceClient client) {
	
		/*
		 * Send the compact job and remember the source bitstream ID under the returned job ID
		 */
		String fileUrl=DSpaceServicesFactory.getInstance().getConfigurationService().getProperty("dspace.url")
				+ "/bitstream/handle/" + item.getHandle() + "/" + source.getName();
		int jobId=client.sendCompactJob(fileUrl);
		// The key is the decimal string of the job ID, e.g. 42 becomes "42", so lookups must use
		// that same form. A repeated job ID overwrites the earlier entry.
		cache.put(""+jobId, source.getID());
	}
}
