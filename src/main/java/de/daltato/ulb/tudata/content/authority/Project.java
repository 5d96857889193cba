package de.daltato.ulb.tudata.content.authority;

/**
 * A project record: its number, its funder's name and id, and its name.
 */
public class Project {
    private String projectNummer;
    private String funderName;
    private String funderId;
    private String projectName;

    public Project(String projectNummer, String funderName, String funderId, String projectName) {
        this.projectNummer = projectNummer;
        this.funderName = funderName;
        this.funderId = funderId;
        this.projectName = projectName;
    }

    public String getProjectNummer() {
        return projectNummer;
    }

    public String getFunderName() {
        return funderName;
    }

    public String getFunderId() {
        return funderId;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * The label of a choice, e.g. "DFG 12345: Project name".
     */
    @Override
    public String toString() {
        return funderName + " " + funderId + ": " + projectName;
    }
}
