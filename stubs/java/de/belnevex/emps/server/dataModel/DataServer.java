package de.belnevex.emps.server.dataModel;

/**
 * Stand-in for the host application's data model: the root of the in-memory objects.
 */
public class DataServer {

    private final Person rechtePerson = new Person();
    private final DataModel dm = new DataModel();

    /** The person in whose name the system itself creates objects. */
    public Person getRechtePerson() {
        return rechtePerson;
    }

    public DataModel getDM() {
        return dm;
    }
}
