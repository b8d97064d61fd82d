package com.renrilin.nio;

/**
<pre>
Proxy for a {@link java.nio.channels.SelectionKey}. 
</pre>
*/
public interface ISelectionKeyProxy {

    /**
        Cancels the underlying key.
    */
    void cancelKey();

    boolean hasReadInterest();

    void addReadInterest();

    void removeReadInterest();

    boolean hasWriteInterest() ;

    void addWriteInterest() ;

    void removeWriteInterest();

    /**
     * There is a remove for connect interest but no add.
     */
    void removeConnectInterest();
}
