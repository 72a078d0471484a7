// Stand-in for the shared tax library's provision bill field extension arguments (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.subplugin.provision.args;

/** The draft a provision bill is created from: its id and its entity. */
public class ProvisionFieldBeforeArgs {
    private Long id;
    private String draftEntity;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public void setDraftEntity(String draftEntity) {
        this.draftEntity = draftEntity;
    }
}
