package com.talnolio.javarebel;

/**
 * A place a licence is looked up in.
 */
interface az {
  m a() throws h;
}
