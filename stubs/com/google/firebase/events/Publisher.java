package com.google.firebase.events;

/**
 * Stand-in for Firebase's event publisher, which is not served here. DataCollectionConfig only
 * takes it as a constructor argument and calls nothing on it.
 */
public interface Publisher {
}
