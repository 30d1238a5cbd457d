/*
 * Declares one method, create, which takes a map, two p_2 functions and an e_2 continuation.
 */
package app.factory;

import java.util.Map;

import ga.e_2;
import oa.p_2;

public interface ValueFactory
{
    public abstract Object create(
        Map map,
        p_2 firstFunction,
        p_2 secondFunction,
        e_2 continuation
    );
}
