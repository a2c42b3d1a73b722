package app.people

/**
 * Base of the people property values (string, long, double, boolean, gender, empty).
 */
sealed class PeopleValue
