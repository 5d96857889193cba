/*
 * Reads JSON arrays of organisational-unit records with the keys "Objektkürzel",
 * "Objektbezeichnung" and "MAGruppe". read builds OrganiEinheit objects, and jsonParse returns
 * [shortened code, name] pairs for the importers and the configurator. Both skip records with an
 * empty "MAGruppe" value or a name starting with "EM ". openFile and jsonParse exit the process on
 * a missing file or unreadable JSON.
 */
package de.daltato.ulb.tudata.dataimport.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JsonReader
{
	private static final String OBJ_SHORT = "Objektkürzel";
	private static final String OBJ_DESC = "Objektbezeichnung";
	private static final String MA_GROUP= "MAGruppe";
	/**
	 * Returns null when the root is not an array or reading fails, since an IOException is only
	 * printed. The code is stored without the shortening jsonParse applies.
	 */
	public static List<OrganiEinheit> read(String filename) {
		List<OrganiEinheit> einheiten=null;
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
			JsonParser parser = new JsonParser();
			JsonElement el = parser.parse(bufferedReader);
			if(Objects.nonNull(el) && el.isJsonArray()) {
				JsonArray array = el.getAsJsonArray();
				einheiten = new ArrayList<OrganiEinheit>();
				for (int i=0;i<array.size();i++) {
					JsonObject obj = array.get(i).getAsJsonObject();
					// A record missing the "MAGruppe" key throws a NullPointerException here,
					// which the IOException handler does not catch, so it reaches the caller.
					if (!obj.get(MA_GROUP).getAsString().equals("")) {
						String bezeichnung = obj.get(OBJ_DESC).getAsString();
						if (bezeichnung.startsWith("EM "))
							continue;
						OrganiEinheit einheit = new OrganiEinheit();
						einheit.setBezeichnung(bezeichnung);
						einheit.setTNummer(obj.get(OBJ_SHORT).getAsString());
						einheiten.add(einheit);
					}
				}
			}
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return einheiten;
	}
	
	private static ArrayList<String[]> jsonParse(BufferedReader br)
	{

	    JsonParser parser = new JsonParser();
	    JsonElement jContent=null;
	    JsonArray jArray=null;
	    ArrayList<String[]> configurations = new ArrayList<String[]>();
	    int all=0,counter=0,voided=0;
	    
	    try
	    {
	        // read object

	        jContent = parser.parse(br);
	        jArray=jContent.getAsJsonArray();
	        
	        for (JsonElement je : jArray)
	        {
	            all++;
	            JsonObject jeo = je.getAsJsonObject();
	            
	            // The "EM " prefix (with a space), as in read.
	            if (jeo.get(MA_GROUP).getAsString().equals("") || (jeo.get(OBJ_DESC).getAsString()).startsWith("EM ") )
	            {
	            	voided++;
	            	continue;
	            }
	            String[] values = new String[2];
	            // Codes are shortened so their length marks the hierarchy level that
	            // CommunityImporter reads.
	            values[0]= objShortTrim(jeo.get(OBJ_SHORT).getAsString());
	            values[1]=jeo.get(OBJ_DESC).getAsString();

	            configurations.add(values);
	            counter++;
	        }
	    
	       br.close();
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        System.err.println("We can't read that JSON file!");
	        System.exit(1);
	    }
	    System.out.println("All Input/Added/Not Added:"+all+" "+counter+" "+voided+" ");
	    return configurations;
	
	}
	
	protected static ArrayList<String[]> jsonParse(String fileName)
	{
		return jsonParse(openFile(fileName));
	}

	/**
	 * "0000" is tested before "00", so "1230000" gives "123" and "1234500" gives "12345", while
	 * "1234567" is returned unchanged. A code ending in "00" must be at least 5 characters long,
	 * or substring throws.
	 */
	private static String objShortTrim(String in)
	{
		String out;
		if(in.endsWith("0000"))
			out = in.substring(0, 3);
		else if(in.endsWith("00"))
			out = in.substring(0, 5);
		else
		{
			out = in;
		}
		
		return out;
	}
	
	/**
	 * Exits with status 1 if the file cannot be opened; the caller owns the returned reader and
	 * must close it.
	 */
	protected static BufferedReader openFile(String inputPath)
	{
        FileReader f1=null;
        try {
            f1=new FileReader(inputPath);
        }
        catch (FileNotFoundException e) {
            System.out.println("Can't find file or path: "+inputPath);
            System.exit(1);
        }
        
        BufferedReader br = new BufferedReader(f1);
        
        return br;
	}

}
