# Helpers of the host metric scripts: reading /proc and /sys files, printing rows.
package CcrHost;
use strict;
use warnings;
use Exporter 'import';
our @EXPORT = qw(read_first print_row xml_escape);

# The first line of a file, trimmed; undef when it cannot be read.
sub read_first {
    my ($file) = @_;
    open(my $fh, '<', $file) or return undef;
    my $line = <$fh>;
    close($fh);
    return undef unless defined $line;
    $line =~ s/^\s+|\s+$//g;
    return $line;
}

# One metric row: the values joined with '|' (a '|' or line break in a value becomes a blank).
sub print_row {
    print join('|', map { my $v = defined $_ ? $_ : ''; $v =~ s/[|\r\n]/ /g; $v } @_), "\n";
}

sub xml_escape {
    my ($v) = @_;
    $v = '' unless defined $v;
    $v =~ s/&/&amp;/g;
    $v =~ s/</&lt;/g;
    $v =~ s/>/&gt;/g;
    $v =~ s/"/&quot;/g;
    return $v;
}

1;
