package unnamed;

/**
* Dummy class for section header markers
*/
final class SectionHeader
{
    /**
     * Never instantiated; the class is only compared against row item classes.
     */
    private SectionHeader()
    {
    }
}
