/*
 * Runs the inherited section-screen tests against Audio356234.
 */
package com.velrovan.preikanankiri;

public class Audio356234Test extends SectionScreenTest {
    public Audio356234Test() {
        super(Audio356234.class);
    }
}
