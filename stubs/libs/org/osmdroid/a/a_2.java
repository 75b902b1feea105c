package org.osmdroid.a;

/**
 * Stand-in for the map library's point type under its short name: a() is the latitude and b() the
 * longitude, both in millionths of a degree (E6), as the projection and the map centre return them.
 */
public interface a_2 {

    int a();

    int b();
}
