/*
 * Loads the license choices from a JSON file whose local path comes from the license.json.url
 * setting, turning each array element into a LicenseObject of id, title and url, and maps a name
 * back to its id. getLicenseObjectsFromJson opens the file and hands the parser to parseJSON;
 * getLicenseId then searches the list that parseJSON returned.
 */
package de.daltato.ulb.tudata.license;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dspace.services.factory.DSpaceServicesFactory;

public class LicenseUtil {
    private static final Logger log = Logger.getLogger(LicenseUtil.class);

    public static final String NO_LICENSE_ID = "none";
    public static final String OTHER_LICENSE_ID = "other";

    public static final int STATUS_FILE_NOT_FOUND = 1;
    public static final int STATUS_NO_LICENSE_SELECTED = 2;
    public static final int STATUS_LICENSE_INCOMPLETE = 3;


    public static List<LicenseObject> getLicenseObjectsFromJson() throws IOException {

        List<LicenseObject> licenseList = null;
        String jsonURL = DSpaceServicesFactory.getInstance().getConfigurationService().getProperty("license.json.url");

        // A missing or empty setting is reported the same way as a failed read, with an
        // IOException carrying the same message.
        if (jsonURL != null && !jsonURL.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            try (JsonParser jsonParser = mapper.getFactory().createParser(new File(jsonURL))) {

                licenseList = parseJSON(jsonParser, mapper);

            } catch (IOException e) {
                log.error("License Json file not found.");
                throw new IOException("No license file found.");
            }

        } else {
            log.error("License Json file not found.");
            throw new IOException("No license file found.");
        }
        return licenseList;
    }

    private static List<LicenseObject> parseJSON(JsonParser jsonParser, ObjectMapper mapper) throws IOException {
        List<LicenseObject> licenseList = new ArrayList<LicenseObject>();

        JsonToken current = jsonParser.nextToken();
        // A root that is not an array is logged, and the list stays empty.
        if (current != JsonToken.START_ARRAY) {
            log.error("Error: root should be an array.");
            return licenseList;
        }

        // Each nextToken steps onto the start of the next element, and readTree consumes that
        // whole element, so for [{...},{...}] the loop runs twice and then meets END_ARRAY. Absent
        // fields read as empty strings through path().asText().
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            JsonNode node = mapper.readTree(jsonParser);
            licenseList.add(new LicenseObject(node.path("id").asText(), node.path("title").asText(), node.path("url").asText()));
        }
        return licenseList;
    }


    /**
     * Linear search with equals on each entry's name, where the first match wins; an empty list, a
     * null name or no match gives OTHER_LICENSE_ID.
     */
    public static String getLicenseId(List<LicenseObject> licenseList, String name) {

        for (LicenseObject obj : licenseList) {
            if (obj.getName().equals(name)) {
                return obj.getId();
            }
        }

        return OTHER_LICENSE_ID;
    }
}
