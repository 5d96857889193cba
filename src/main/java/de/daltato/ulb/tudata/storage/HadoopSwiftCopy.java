/*
 * Command-line tool that copies one local file into a directory on the Swift object store named by
 * the bitstore.defaultFS setting. main parses -s, -d and -h, sets up a SwiftNativeFileSystem on
 * that URI, creates the destination directory if it is absent and copies the file. It exits with
 * status 0 after a successful copy or after printing help, and with 1 on a parse error, a missing
 * -s, or an I/O or URI error.
 */
package de.daltato.ulb.tudata.storage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.swift.snative.SwiftNativeFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;
import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;

public class HadoopSwiftCopy {
	
	private static String defaultFS;
	
  	protected static ConfigurationService configurationService =
            DSpaceServicesFactory.getInstance().getConfigurationService();
  	
    private static Logger log = Logger.getLogger(HadoopSwiftCopy.class);
	
	public static void main(String[] args) {

		String infoStart = "Starting copy local file to object storage...";
		
		log.info(infoStart);
		System.out.println(infoStart);

		Options options = new Options();

		options.addOption("s", "source", true, "local source file");
		options.addOption("d", "destination", true, "destination direcotry in remote storage");
		options.addOption("h", "help", false, "print this help");
		
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = null;
		
		try
		{
		    cmd = parser.parse( options, args);
		}
		catch( ParseException exp ) {
		    System.err.println( exp.getMessage() );
		    System.exit(1);
		}
		
		// Help is checked before the -s requirement, so -h works without a source.
		if( cmd.hasOption( '?' ) || cmd.hasOption( 'h' )){
		    new HelpFormatter().printHelp( "[options] - Copy local file to remote object storage via swift interface", options);
		    System.exit(0);
		}
		
		if( !cmd.hasOption( 's' ) ){
		    System.err.println( "Error:  -s is required" );
		    System.exit(1);
		}

		defaultFS = configurationService.getProperty("bitstore.defaultFS");
		Configuration configuration = new Configuration();
		configuration.set("fs.defaultFS", defaultFS);


		FileSystem fs = new SwiftNativeFileSystem();
		try {
			fs.initialize(new URI(defaultFS), configuration);
			
            String srcFilename = cmd.getOptionValue('s');
            Path src = new Path("file://" + new File(srcFilename).getAbsolutePath());

            String destFolder;
            
            if(cmd.hasOption('d')) {
		        destFolder = cmd.getOptionValue('d');
            }else{
            	//use backup dir as default
            	destFolder = configurationService.getProperty("database.backupDir");
            }

			Path dst = new Path(destFolder);
			// Creating the folder first makes dst an existing directory, so the copy places the
			// file inside it under its own name.
			if(!fs.exists(dst)) {
				fs.mkdirs(dst);
			}
		
			// do the local file copy
			fs.copyFromLocalFile(false, true, src, dst);

			// The copy above keeps the local file (delSrc false) and overwrites an existing target
			// (overwrite true). The close happens here because System.exit below skips the shared
			// close after the catch blocks.
			fs.close();

			String infoEnd = "Copy file " + srcFilename + " to " + defaultFS + destFolder + " done successfully.";
			
			log.info(infoEnd);
	    	System.out.println(infoEnd);

			System.exit(0);
			
		} catch (IOException e){
			log.error("IO Error - Can't read/write file.\n" + e.getMessage());
		} catch (URISyntaxException e){
			log.error("Bad URI.\n" + e.getMessage());
		}
		// IO and URI errors: the file system is released and the exit status is 1.
		IOUtils.closeStream(fs);
		System.exit(1);
		    
	}
	

}
