/*
 * Source of last year's sizes per group key, and of the old and new history file names.
 */
package de.daltato.ulb.tudata.usage;

import java.util.HashMap;

public interface HistoryReader
{
    public String getLastHistoryName();
    
    public HashMap<String, String> getResult();
    
    public String createNewName();
}
