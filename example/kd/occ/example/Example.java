package kd.occ.example;

/**
 * The start: plays the host platform. It loads the sample data, then walks every job of the plug-ins as a user
 * would (forms and lists, serial numbers, conversions and the write-back) and prints what each returned.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        // Sample data loads first; the job groups then run in order, each reading state the
        // earlier ones left.
        SampleData.load();
        FormJobs.run();
        SerialJobs.run();
        ConvertJobs.run();
    }
}
