/*
 * Runs the inherited section-screen tests against Audio356226.
 */
package com.velrovan.preikanankiri;

public class Audio356226Test extends SectionScreenTest {
    public Audio356226Test() {
        super(Audio356226.class);
    }
}
