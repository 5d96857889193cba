/*
 * Mutable holder for a community with its T-group key, total bitstream size in bytes and change
 * against last year's recorded size. Fields a shorter constructor leaves out stay null or zero.
 */
package de.daltato.ulb.tudata.usage;

import org.dspace.content.Community;

/*
 * For keep of the top 'T' Community Infomation: 
 *     community object
 *     T-group
 *     community bitstream size
 *     size difference with the last year
 */
public class TCommunity
{
    private Community community;

    private String tGroup;

    private long size;

    /**
     * Current size minus last year's, so it is negative when the community shrank; it stays 0 with
     * the two- or three-argument constructor.
     */
    private long difference;

    public TCommunity(Community community, String tGroup)
    {
        this.community = community;
        this.tGroup = tGroup;

    }

    public TCommunity(Community community, String tGroup, long size)
    {
        this.community = community;
        this.tGroup = tGroup;
        this.size = size;
    }

    public TCommunity(Community community, String tGroup, long size, long difference)
    {
        this.community = community;
        this.tGroup = tGroup;
        this.size = size;
        this.difference = difference;
    }

    public Community getCommunity()
    {
        return community;
    }

    public void setCommunity(Community community)
    {
        this.community = community;
    }

    public String getTGroup()
    {
        return tGroup;
    }

    public void setTGroup(String tGroup)
    {
        this.tGroup = tGroup;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getDifference()
    {
        return difference;
    }

    public void setDifference(long difference)
    {
        this.difference = difference;
    }

}
