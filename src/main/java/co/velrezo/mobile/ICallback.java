package co.velrezo.mobile;

/**
 * A two-value callback. Jobs use it as ICallback&lt;Object, String&gt; (the job and a code such as
 * "FCJ", "GACJ" or "REF"), the pickup check as ICallback&lt;Boolean, Throwable&gt;.
 */
public interface ICallback<A, B> {

    void Callback(A a, B b);
}
