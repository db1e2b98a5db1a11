/*
 * Holds a contact's company, title and department as three independent mutable strings with no
 * checks.
 */
package lv.inbox.mailapp.sync.contacts.entity;

public class Job {

    /**
     * Any of the three may be null on its own; nothing here ties a title to a company.
     */
    private String company;
    private String title;
    private String department;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
