package de.daltato.ulb.tudata.usage;

import de.daltato.ulb.tudata.content.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dspace.content.Bitstream;
import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.DSpaceObject;
import org.dspace.content.Item;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.BitstreamService;
import org.dspace.content.service.CommunityService;
import org.dspace.core.Context;

/*
 * Generate the storage report for all T-communities below the top level communities,
 * tGroup is a 'T' followed by six characters
 */
public class CheckResult
{
    private CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();

    private BitstreamService bitstreamService = ContentServiceFactory.getInstance().getBitstreamService();

    private HashMap<String, String> history;

    public CheckResult(HashMap<String, String> history)
    {
        this.history = history;
    }

    /**
     * Only subcommunities of top-level communities are searched, so a top-level community is never
     * reported even if it carries a T-group.
     */
    public List<TCommunity> getResult(Context context) throws SQLException
    {
        List<TCommunity> list = new ArrayList<TCommunity>();

        for (Community top : communityService.findAllTop(context))
        {
            list = lookupCommunity(context, top.getSubcommunities(), list, history);
        }
        return list;
    }

    /*
     * Lookup the given communities and their subcommunities recursively
     * for the first communities with a T-group on each path
     */
    private List<TCommunity> lookupCommunity(Context context, List<Community> list,
            List<TCommunity> result, HashMap<String, String> history)
    {
        for (Community community : list)
        {
            String tNo = Utils.getCommunityTGroup(community);
            // A T-group is "T" plus six characters. A match stops the descent, so T-communities
            // nested below it are not listed separately; their bitstreams count toward the outer
            // one.
            if (tNo != null && tNo.startsWith("T") && tNo.length() == 7)
            {
                long size = getSize(context, community);
                // A missing or blank history entry counts as 0, so the difference equals the whole
                // size. Any other value must be a whole number or Long.parseLong throws
                // NumberFormatException.
                String vorjahr = history.get(tNo);
                if (StringUtils.isBlank(vorjahr))
                {
                    vorjahr = "0";
                }

                // Growth since last year in bytes, e.g. 5,000 now and 3,000 before gives 2,000. It
                // is negative when the community shrank.
                long difference = size - Long.parseLong(vorjahr);

                result.add(new TCommunity(community, tNo, size, difference));
            }
            else
            {
                result = lookupCommunity(context, community.getSubcommunities(), result, history);
            }
        }
        return result;
    }

    /*
     * Calculate the bitstream size of the given dspace object:
     * it can be Community, Collection or Item
     */
    public long getSize(Context context, DSpaceObject dso)
    {
        // Types other than Community, Collection and Item yield 0. An SQLException is thrown on,
        // so no partial sum is returned.
        long totalSize = 0;

        try
        {
            Iterator<Bitstream> allBitstreams = null;

            if (dso instanceof Community)
            {
                // the collections of its sub-communities too
                for (Collection collection : communityService.getAllCollections(context, (Community) dso))
                {
                    totalSize += getSize(context, collection);
                }
            }
            else if (dso instanceof Collection)
            {
                allBitstreams = bitstreamService.getCollectionBitstreams(context, (Collection) dso);
            }
            else if (dso instanceof Item)
            {
                allBitstreams = bitstreamService.getItemBitstreams(context, (Item) dso);
            }

            if (allBitstreams != null)
            {
                while (allBitstreams.hasNext())
                {
                    Bitstream bs = allBitstreams.next();
                    totalSize += bs.getSize();
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
        return totalSize;
    }

}
