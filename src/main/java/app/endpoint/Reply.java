/*
 * Immutable value holding a reply's status code, optional body and required type, with field-wise
 * equality, a matching hash and a readable string form.
 */
package app.endpoint;

import kotlin.jvm.internal.Intrinsics;

public final class Reply {
    public final String body;
    public final int code;
    public final String type;

    /**
     * Only type is checked for non-null; body may be null, and equals, hashCode and toString all
     * handle that.
     */
    public Reply(int code, String body, String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.code = code;
        this.body = body;
        this.type = type;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Reply)) {
            return false;
        }
        Reply reply = (Reply) obj;
        if (this.code != reply.code) {
            return false;
        }
        // Equal only when code, body and type all match, which is the same set of fields the hash
        // combines.
        return Intrinsics.areEqual(this.body, reply.body) && Intrinsics.areEqual(this.type, reply.type);
    }

    @Override
    public final int hashCode() {
        // Computes (code * 31 + body) * 31 + type; a null body counts as 0.
        return this.type.hashCode() + ((this.body == null ? 0 : this.body.hashCode()) + this.code * 31) * 31;
    }

    @Override
    public final String toString() {
        // A null body prints as "null".
        StringBuilder sb = new StringBuilder("Reply(code=");
        sb.append(this.code);
        sb.append(", body=");
        sb.append(this.body);
        sb.append(", type=");
        return sb.append(this.type).append(")").toString();
    }
}
