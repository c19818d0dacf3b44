/* Stand-in for the short-named Kotlin Lambda base: hands on to kotlin-stdlib's Lambda. */
package te;

public abstract class l_2<R> extends kotlin.jvm.internal.Lambda<R> {
    public l_2(int arity) {
        super(arity);
    }
}
