/*
 * Creates one DSpace group for each organisational unit read by JsonReader.jsonParse, named with
 * the unit's trimmed short code. A code that already names a group is skipped, so repeated runs
 * add only new groups. Authorization is switched off for the run, and all changes are committed by
 * context.complete().
 */
package de.daltato.ulb.tudata.dataimport.structure;

import java.sql.SQLException;
import java.util.ArrayList;

import org.dspace.authorize.AuthorizeException;
import org.dspace.core.Context;
import org.dspace.eperson.Group;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.GroupService;

public class GroupImporter
{
    public static void main(String[] args) throws SQLException, AuthorizeException
    {        
        String inputPath = ParameterUtils.getParameterInFromArgs(args);
        
        
        ArrayList<String[]> groups = JsonReader.jsonParse(inputPath);//returns String[Objektkürzel, Objektbezeichnung]
        
        Context context = new Context();
        context.turnOffAuthorisationSystem();
        Group group;

        GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();

        for(String[] tGroup : groups) {
            // The name is trimmed both for the lookup and when it is set, so the existence check
            // and the created name agree.
            group  = groupService.findByName(context, tGroup[0].trim());
            if( group != null) {
                continue;
            }
            group = groupService.create(context);
            groupService.setName(group, tGroup[0].trim());

        }
        context.complete();
        context.restoreAuthSystemState();
        System.out.println("Groups import done");
        System.exit(0);
    }
}
