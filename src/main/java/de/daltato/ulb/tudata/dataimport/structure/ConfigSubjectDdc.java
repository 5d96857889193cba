/*
 * Converts a JSON array of DFG subject records into a DSpace value-pairs XML block named
 * "dfg_fach" for the classification term. main takes -in and -out paths from ParameterUtils.
 * jsonParse keeps only records with a non-empty "DNB" value and labels each one as "DFG Fach" plus
 * "DFG Fachbezeichnung". writeConfigurationFileToPath then writes one pair per kept record in
 * input order. A read or write failure prints the stack trace and exits with status 1.
 */
package de.daltato.ulb.tudata.dataimport.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

public class ConfigSubjectDdc {
    
    private static void writeConfigurationFileToPath(ArrayList<String[]> configurations, String path)
    {
        try {
            // FileWriter replaces any existing file at the output path.
            BufferedWriter bw =new BufferedWriter(new FileWriter(path));
            // The combined DFG number and name is written, with its XML characters escaped, as both
            // the displayed and the stored value. The DNB mapping in strArr[1] is not written.
            bw.write("<value-pairs value-pairs-name=\"dfg_fach\" dc-term=\"classification\">\n");
            for(String[] strArr : configurations)
            {
                // The ampersand is escaped first so the entities added for the angle brackets are
                // not escaped again; for example, "A<B&C" becomes "A&lt;B&amp;C".
                String value = strArr[0].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                bw.write("\t<pair>\r\n"
                        + "\t\t<displayed-value>"+value+"</displayed-value>\n"
                        + "\t\t<stored-value>"+value+"</stored-value>\r\n"
                        +"\t</pair>");
                bw.write("\r\n");
            }
            bw.write("</value-pairs>");
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public static void main(String[] args) {
        long begin = System.currentTimeMillis();
        
        String[] inOut = ParameterUtils.getParameterInOutFromArgs(args);
        String inputPath = inOut[0];
        String outputPath = inOut[1];
               
        ArrayList<String[]> configurations = jsonParse(JsonReader.openFile(inputPath));
        writeConfigurationFileToPath(configurations,outputPath);
        System.out.println("Done");
        
        long end = System.currentTimeMillis();
        System.out.println("Needed: "+(end-begin)+" ms");
        System.exit(0);
    }
    
    ///returns String["DFG Fach DFG Fachbezeichnung", DNB]
    private static ArrayList<String[]> jsonParse(BufferedReader br)
    {

        JsonParser parser = new JsonParser();
        JsonElement jContent=null;
        JsonArray jArray=null;
        ArrayList<String[]> configurations = new ArrayList<String[]>();
        int all=0,counter=0,voided=0;
        
        try
        {
            jContent = parser.parse(br);
            jArray=jContent.getAsJsonArray();
            
            for (JsonElement je : jArray)
            {
                all++;
                JsonObject jeo = je.getAsJsonObject();
                
                JsonElement mapping = jeo.get("DNB");
                
                // A record without a "DNB" key makes get return null, so the call throws and the
                // catch below ends the whole run.
                if( mapping.isJsonNull() || 
                		(mapping.getAsString()).equals("")
                		)
                {
                	voided++;
                	continue;
                }
                String[] values = new String[2];
                
                // For example, "DFG Fach" "101" and "DFG Fachbezeichnung" "Alte Kulturen" give
                // "101 Alte Kulturen".
                values[0]= jeo.get("DFG Fach").getAsString()+" "+jeo.get("DFG Fachbezeichnung").getAsString();                 
                values[1]=mapping.getAsString();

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
        // all always equals counter plus voided, since every element either is added or is
        // skipped.
        System.out.println("All Input/Added/Not Added:"+all+" "+counter+" "+voided+" ");
        return configurations;
    
    }
    
}
