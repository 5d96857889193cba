/*
 * Parses command-line flags for the import tools: either -in alone, or -in together with -out.
 * Each flag must come directly before its value. An unknown flag ends the process with status 1,
 * while a wrong argument count or a stray value only prints a message and parsing carries on. A
 * flag that is not given leaves its result as "" in the -in-only form, or as null in the -in/-out
 * form.
 */
package de.daltato.ulb.tudata.dataimport.structure;

public class ParameterUtils {
	private final static String INPUT_FLAG="-in";
	private final static String OUTPUT_FLAG="-out";
	protected static String getParameterInFromArgs(String[] args)
    {

        // A wrong count only warns; parsing still runs on whatever arguments were given.
        if (args.length!=2)
        {
            System.out.println("Please provide an \"-in\" argument");
            System.out.println("Example: -in Path/to/input/file.json");
            System.err.println("Couldn't understadnd:");
            for (String x : args)
            {
                System.out.println(x);
            }
        }
        String temp="";
        String returnPaths="";
        // Stops before the last argument because each flag reads the next one; for ["-in",
        // "a.json"], i=0 reads the flag, takes "a.json" and skips to 2, which ends the loop.
        for (int i=0;i<args.length-1;i++)
        {
            temp=args[i];
            if(temp.startsWith("-"))
            {
                // Only -in is accepted here, so passing -out to a tool that uses this method exits
                // with status 1.
                if(temp.equals(INPUT_FLAG))
                {
                    returnPaths=args[i+1];
                    i++;
                }
                else
                {
                    System.out.println("Can't recognize that flag:"+temp);
                    System.out.println("Please make sure to use correct flag (-in or -out) BEFORE an argument");
                    System.exit(1);
                }
            }
            else
            {
                System.out.println("Problem with arguments. Please provide an -in or -out flag first!");
                System.out.println("Your argument:"+temp);
            }
        }
        return returnPaths;
    }
	
	protected static String[] getParameterInOutFromArgs(String[] args)
    {

        if (args.length!=4)
        {
            System.out.println("Please provide an \"-in\" and \"-out\" argument");
            System.out.println("Example: -in Path/to/input/file.json -out Path/to/out/file.cfg");
            System.err.println("Couldn't understadnd:");
            for (String x : args)
            {
                System.out.println(x);
            }
        }
        String temp="";
        String returnPaths[]=new String[2];
        // The pairs may come in either order, and a repeated flag keeps its last value; "-in
        // a.json -out b.cfg" gives ["a.json", "b.cfg"].
        for (int i=0;i<args.length-1;i++)
        {
            temp=args[i];
            if(temp.startsWith("-"))
            {
                if(temp.equals(INPUT_FLAG))
                {
                    returnPaths[0]=args[i+1];
                    i++;
                }
                else if(temp.equals(OUTPUT_FLAG))
                {
                    returnPaths[1]=args[i+1];
                    i++;
                }
                else
                {
                    System.err.println("Can't recognize that flag:"+temp);
                    System.err.println("Please make sure to use correct flag (-in or -out) BEFORE an argument");
                    System.exit(1);
                }
            }
            else
            {
                System.err.println("Problem with arguments. Please provide an -in or -out flag first!");
                System.err.println("Your argument:"+temp);
            }
        }
        return returnPaths;
    }
}
