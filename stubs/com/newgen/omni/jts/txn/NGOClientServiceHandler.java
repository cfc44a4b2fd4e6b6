/* Stand-in for the vendor transaction-server library, which cannot be had: the type of its remote client-service bean,
   which the code only looks up through JNDI (when IS.ini lists JNDI servers) and keeps. */
package com.newgen.omni.jts.txn;

public interface NGOClientServiceHandler
{
}
