/*
 * Runs the inherited section-screen tests against Audio356240.
 */
package com.velrovan.preikanankiri;

public class Audio356240Test extends SectionScreenTest {
    public Audio356240Test() {
        super(Audio356240.class);
    }
}
