package com.renrilin.net;

/**
<pre>
Traffic class values for sockets.

<ul>
    <li><i>normal</i> : ${@link TrafficClass#NORMAL}: use normal service</li>
    <li><i>minimal monetary cost</i> : ${@link TrafficClass#LOWCOST}: minimize monetary cost</li>
    <li><i>maximum reliability</i> : ${@link TrafficClass#RELIABILITY}: maximize reliability</li>
    <li><i>maximum throughput</i> : ${@link TrafficClass#THROUGHPUT} : maximize throughput</li>
    <li><i>minimum delay</i> : ${@link TrafficClass#LOWDELAY}: minimize delay</li>
</ul>
</pre>
*/public interface TrafficClass {
    /**
     * 0xfe is 254, which leaves the lowest bit clear.
     */
    int MAX          = 0xfe;

    /**
     * init applies only classes above 0, so NORMAL leaves the OS value.
     */
    int NORMAL       = 0x00;

/** IPTOS_LOWDELAY   = 00010000 (16) */    int LOWDELAY     = 0x10;
/** IPTOS_THROUGHPUT = 00001000 (8)  */    int THROUGHPUT   = 0x08;
/** IPTOS_RELIABILITY= 00000100 (4)  */    int RELIABILITY  = 0x04;
/** IPTOS_LOWCOST    = 00000010 (2)  */    int LOWCOST      = 0x02;
}
