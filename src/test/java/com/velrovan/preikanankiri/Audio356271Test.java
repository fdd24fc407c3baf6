/*
 * Runs the inherited section-screen tests against Audio356271.
 */
package com.velrovan.preikanankiri;

public class Audio356271Test extends SectionScreenTest {
    public Audio356271Test() {
        super(Audio356271.class);
    }
}
