/*
 * Reads last year's year-end usage CSV into a map from each row's first field (the T-group) to its
 * fifth field (the size in bytes), and names the file for a new report. Both file names share one
 * base path built from the configured DSpace directory and report file name. The year-end name is
 * fixed when the object is built, so a reader created in one year keeps that year's target.
 */
package de.daltato.ulb.tudata.usage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;

import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;

/*
 * It is reader to read the T-Group of a community
 * and the size of the community in last year
 * last year is the file dated December 31st of the previous year.
 */
public class HistoryFileReader implements HistoryReader
{
    private String lastHistoryName;

    private String cfgFileName;

    public HistoryFileReader()
    {
        ConfigurationService cfgService = DSpaceServicesFactory.getInstance()
                .getConfigurationService();

        cfgFileName = cfgService.getProperty("dspace.dir") + File.separator
                + cfgService.getProperty("disk.space.usage.file", "diskspaceusage.csv");

        // For a run in year Y this is base + "_" + (Y-1) + "-12-31", matching the name
        // createNewName gives a file written on that date.
        lastHistoryName = cfgFileName + "_" + (LocalDate.now().getYear() - 1) + "-12-31";
    }

    @Override
    public HashMap<String, String> getResult()
    {
        HashMap<String, String> map = new HashMap<>();

        BufferedReader br = null;
        String line = "";

        try
        {
            br = new BufferedReader(new FileReader(lastHistoryName));

            while ((line = br.readLine()) != null)
            {
                String[] communityLine = line.split(";");
                // Every line, the header included, becomes an entry; rows with fewer than five
                // fields map to "0", and a later row with the same first field replaces an earlier
                // one.
                if (communityLine.length > 4)
                {
                    map.put(communityLine[0], communityLine[4]);
                }
                else
                {
                    map.put(communityLine[0], "0");
                }

            }

        }
        catch (IOException e)
        {
            // a missing history file yields an empty result
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // An IOException partway through still returns the rows read before it.
        return map;
    }

    @Override
    public String getLastHistoryName()
    {
        return lastHistoryName;
    }

    @Override
    public String createNewName()
    {
        // Appends today's date in yyyy-MM-dd form, so a second run on the same day reuses the same
        // name.
        return cfgFileName + "_" + LocalDate.now().toString();
    }

}
