/*
 * Interface with four accessors; Defaults.defaultResolve ignores both of its arguments and returns
 * t_2.a.
 */
package app.factory;

import ca.t_2;
import ga.e_2;
import xa.a_2;

public interface Source
{
    Boolean isEnabled();


    Object resolve(e_2 continuation);


    a_2 getSettings();


    Double getScore();


    public static abstract class Defaults
    {
        public static Object defaultResolve(Source source, e_2 continuation)
        {
            return t_2.a;
        }
    }
}
