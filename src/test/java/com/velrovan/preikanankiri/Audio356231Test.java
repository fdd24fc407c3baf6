/*
 * Runs the inherited section-screen tests against Audio356231.
 */
package com.velrovan.preikanankiri;

public class Audio356231Test extends SectionScreenTest {
    public Audio356231Test() {
        super(Audio356231.class);
    }
}
