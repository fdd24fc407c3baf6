/*
 * Inherits the SectionScreenTest tests, giving them the Audio356291 class through the constructor.
 */
package com.velrovan.preikanankiri;

public class Audio356291Test extends SectionScreenTest {
    public Audio356291Test() {
        super(Audio356291.class);
    }
}
