package app.people

/**
 * Each key is the lower-case text form of its constant, for example Cheater has "cheater".
 */
enum class PeopleProperty(val key: String) {
    Name("name"),
    Email("email"),
    Phone("phone"),
    Photo("photo"),
    Gender("gender"),
    Age("age"),
    Cheater("cheater"),
    ;

    companion object
}
