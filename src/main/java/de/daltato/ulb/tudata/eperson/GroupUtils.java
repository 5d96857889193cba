/*
 * Collects the e-mail addresses of a group's direct members and of every group nested beneath it,
 * depth first, into one HashSet so duplicates collapse, then joins them with semicolons.
 * getEmailsFromGroup drives the walk through getEmailListRecursive, which calls
 * addGroupEmailInList for each group, and hands the filled set to getEmailListString.
 */
package de.daltato.ulb.tudata.eperson;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dspace.eperson.EPerson;
import org.dspace.eperson.Group;

public class GroupUtils {


    public static String getEmailsFromGroup(Group group) {
        HashSet<String> list = new HashSet<String>();
        list = getEmailListRecursive(list, group);
        return GroupUtils.getEmailListString(list);
    }

    /**
     * The set has no order, so the joined sequence is not fixed: {a, b} gives "a;b" or "b;a", and
     * an empty or null set gives "".
     */
    public static String getEmailListString(HashSet<String> list) {
        String emails = "";
        if (list != null) {
            Iterator<String> iterator = list.iterator();
            if (iterator.hasNext()) {
                emails = iterator.next();
                while (iterator.hasNext()) {
                    emails += ";" + iterator.next();
                }
            }
        }
        return emails;
    }

    public static HashSet<String> getEmailListRecursive(HashSet<String> list, Group group) {
        if (group != null) {
            list = addGroupEmailInList(list, group);
            List<Group> listGroup = group.getMemberGroups();
            if (listGroup != null) {
                for (Group g : listGroup) {
                    // The recursive call adds into the same set it returns, so every nested member
                    // ends up in list.
                    list.addAll(getEmailListRecursive(list, g));
                }
            }
        }
        return list;
    }

    public static HashSet<String> addGroupEmailInList(HashSet<String> list, Group group) {
        if (group != null) {
            for (EPerson person : group.getMembers()) {
                list.add(person.getEmail());
            }
        }
        return list;
    }

}
