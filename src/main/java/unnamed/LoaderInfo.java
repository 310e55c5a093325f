/*
 * Builds a debug string of the form LoaderInfo{hash #0 : summary}}. The hash is this object's
 * identity hash in hex, and the summary is whatever ActivityThemer appends for a null object.
 */
package unnamed;

final class LoaderInfo implements LoadCompleteListener<Object> {
        
        @Override
        public final String toString() {
            
            StringBuilder sb = new StringBuilder(64);
            sb.append("LoaderInfo{");
            sb.append(Integer.toHexString(System.identityHashCode(this)));
            sb.append(" #");
            sb.append(0);
            sb.append(" : ");
            ActivityThemer.appendObjectSummary(null, sb);
            sb.append("}}");
            return sb.toString();
        }
    }
