/*
 * Inherits the SectionScreenTest tests, giving them the Audio356237 class through the constructor.
 */
package com.velrovan.preikanankiri;

public class Audio356237Test extends SectionScreenTest {
    public Audio356237Test() {
        super(Audio356237.class);
    }
}
