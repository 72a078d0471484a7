// Stand-in for the shared tax library's account engine contract (kd.taxc.bdtaxr): written from its implementers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

/** An engine that builds one account sheet of a draft from the model. */
public interface IAccountEngine<T> {
    void execute(T model);
}
