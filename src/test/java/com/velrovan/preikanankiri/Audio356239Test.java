/*
 * Runs the inherited section-screen tests against Audio356239.
 */
package com.velrovan.preikanankiri;

public class Audio356239Test extends SectionScreenTest {
    public Audio356239Test() {
        super(Audio356239.class);
    }
}
