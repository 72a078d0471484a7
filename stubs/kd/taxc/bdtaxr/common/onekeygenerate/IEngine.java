// Stand-in for the shared tax library's one-key draft engine contract (kd.taxc.bdtaxr): written from its implementers and callers.
package kd.taxc.bdtaxr.common.onekeygenerate;

/** One stage of one-key draft generation: deletes its earlier output, then builds it again. */
public interface IEngine<T> {
    void deleteData(T model);

    void runEngine(T model);
}
