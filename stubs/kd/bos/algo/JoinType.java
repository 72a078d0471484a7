// Stand-in for the host platform's data set join kind (kd.bos).
package kd.bos.algo;

/**
 * Only INNER and LEFT; platform adds RIGHT, FULL.
 */
public enum JoinType {
    INNER, LEFT
}
