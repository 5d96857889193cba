/*
 * Writes Shibboleth role mapping lines for the organisational units read by JsonReader.jsonParse,
 * with -in and -out paths taken from ParameterUtils. Each unit's shortened code becomes one line
 * that maps the role key to that same code, and the unit name is not used. The output file is
 * overwritten, and any write failure exits with status 1.
 */
package de.daltato.ulb.tudata.dataimport.structure;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

public class RoleCfgConfigurator {
    
    protected static void writeConfigurationFileToPath(ArrayList<String[]> configurations, String path)
    {
        try {
            BufferedWriter bw =new BufferedWriter(new FileWriter(path));
            for(String[] strArr : configurations)
            {
                // For example, code "123" gives "authentication-shibboleth.role.123 = 123".
                bw.write("authentication-shibboleth.role."+strArr[0]+" = "+strArr[0]);
                bw.write("\r\n");
            }
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public static void main(String[] args) {
        // Elapsed wall time in milliseconds is printed before exiting with status 0.
        long begin = System.currentTimeMillis();
        
        String[] inOut = ParameterUtils.getParameterInOutFromArgs(args);
        String inputPath = inOut[0];
        String outputPath = inOut[1];
               
        ArrayList<String[]> configurations = JsonReader.jsonParse(inputPath);//returns String[Objektkürzel, Objektbezeichnung]
        writeConfigurationFileToPath(configurations,outputPath);
        System.out.println("Done");
        
        long end = System.currentTimeMillis();
        System.out.println("Needed: "+(end-begin)+" ms");
        System.exit(0);
    }
}
