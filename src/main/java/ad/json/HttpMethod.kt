package ad.json

/** The HTTP methods that HttpClient sends. */
enum class HttpMethod { GET, POST }
