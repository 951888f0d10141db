/*
 * Wraps a UUID and draws a random one when none is given. It prints the UUID as 32 hex characters
 * with the four hyphens removed. Equality requires the same class and an equal UUID, and the hash
 * comes from the same UUID so the two stay consistent.
 */
package app.model

import java.util.UUID

class Identifier @JvmOverloads constructor(uuid: UUID? = null) {

    val uuid: UUID

    override fun toString(): String {
        return uuid.toString().replace("-", "")
    }

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other != null &&
                this::class == other::class &&
                this.uuid.compareTo((other as Identifier).uuid) == 0
    }

    override fun hashCode(): Int {
        return this.uuid.hashCode()
    }

    init {
        this.uuid = uuid ?: UUID.randomUUID()
    }

    companion object {

        val EMPTY: Identifier = Identifier(UUID(0L, 0L))
    }
}
