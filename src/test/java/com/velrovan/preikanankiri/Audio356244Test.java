/*
 * Runs the inherited section-screen tests against Audio356244.
 */
package com.velrovan.preikanankiri;

public class Audio356244Test extends SectionScreenTest {
    public Audio356244Test() {
        super(Audio356244.class);
    }
}
