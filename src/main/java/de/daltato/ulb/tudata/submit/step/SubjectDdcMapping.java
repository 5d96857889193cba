/*
 * Maps the item's subject classifications to DDC subjects. It takes the first space-separated
 * token of each dc.subject.classification value as a DFG class number. It then replaces
 * dc.subject.ddc with the DNB values that a JSON array file, at the configured dfg2ddc.json.url
 * path, maps to those numbers. The step has one page and always reports complete.
 */
package de.daltato.ulb.tudata.submit.step;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dspace.app.util.SubmissionInfo;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Item;
import org.dspace.content.MetadataValue;
import org.dspace.core.Context;
import org.dspace.submit.AbstractProcessingStep;

/**
 * Maps the DFG subject classifications of an item to DDC subjects.
 */
public class SubjectDdcMapping extends AbstractProcessingStep {

	/** log4j logger */
	private static Logger log = Logger.getLogger(SubjectDdcMapping.class);

	@Override
	public int getNumberOfPages(HttpServletRequest request, SubmissionInfo subInfo) throws ServletException {
		return 1;
	}


	@Override
	public int doProcessing(Context context, HttpServletRequest request, HttpServletResponse response, SubmissionInfo subInfo) throws ServletException, IOException, SQLException, AuthorizeException {
		Item item = subInfo.getSubmissionItem().getItem();
		
		List<MetadataValue> list = itemService.getMetadata(item, "dc", "subject", "classification", "*");
		List<String> keyList = new ArrayList<String>();
		for(MetadataValue value : list) {
			// e.g., "34205 Kommunikationstechnik" yields "34205"
			String dfgClassNr = value.getValue().split(" ")[0];
			keyList.add(dfgClassNr);
		}
		
		// Clearing before adding makes the newly mapped values replace earlier DDC entries instead
		// of piling up on reruns.
		itemService.clearMetadata(context, item, "dc", "subject", "ddc", null);
		List<String> mappedValue  = this.findMapping(keyList);
		itemService.addMetadata(context, item, "dc", "subject", "ddc", null, mappedValue);

		return AbstractProcessingStep.STATUS_COMPLETE;
	}
	
	
	private List<String> findMapping(List<String> keyList){
		String jsonURL = configurationService.getProperty("dfg2ddc.json.url");

		List<String> resultList = new ArrayList<String>();
		
		ObjectMapper mapper = new ObjectMapper();
		try (JsonParser jsonParser = mapper.getFactory().createParser(new File(jsonURL))) {
			JsonToken current = jsonParser.nextToken();
			// A root other than an array yields an empty list, so the item is left with no newly
			// added DDC values.
			if (current != JsonToken.START_ARRAY) {
				log.error("Resource " + jsonURL + " has error: root should be an array.");
				return resultList;
			}
			while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
				// Each array element is read as its own tree. A missing "DFG Fach" or "DNB" field
				// reads as an empty string through path().asText().
				JsonNode node = mapper.readTree(jsonParser);
				String fach = node.path("DFG Fach").asText();
				if(keyList.contains(fach)) {
					String value = node.path("DNB").asText();
					// When two DFG classes map to the same DNB value, it is kept only once.
					if(!resultList.contains(value))
						resultList.add(value);
				}
			}
		}
		catch (IOException e) {
			// After a read or parse error, the values collected so far are still returned, so the
			// mapping may be partial.
			log.error(e.getMessage());
		}
		
		return resultList;
	}
}
